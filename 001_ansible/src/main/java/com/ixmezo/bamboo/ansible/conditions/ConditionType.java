/*
 * Types of condition; LICENSED is the only constant.
 */
package com.ixmezo.bamboo.ansible.conditions;

public enum ConditionType {

    LICENSED

}
