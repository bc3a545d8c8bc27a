<p><label>Playbook file<br><input name="playbook" value="${playbook!}"></label></p>
<p><label>Playbook text (used instead of the file when filled)<br><textarea name="playbookarea" rows="8" cols="80">${playbookarea!}</textarea></label></p>
<p><label>Inventory file<br><input name="inventory" value="${inventory!}"></label></p>
<p><label>Inventory text (used instead of the file when filled)<br><textarea name="inventoryarea" rows="8" cols="80">${inventoryarea!}</textarea></label></p>
<p><label><input type="checkbox" name="multipleinventories" value="true"<#if (multipleinventories!"")?has_content && multipleinventories?lower_case != "false"> checked</#if>> Use the inventory file and the inventory text together</label></p>
<p><label>Hosts (--limit)<br><input name="hosts" value="${hosts!}"></label></p>
<p><label>Tags (--tags)<br><input name="tags" value="${tags!}"></label></p>
<p><label>Other arguments<br><input name="other" value="${other!}"></label></p>
<p><label>Source folder, inside the working directory<br><input name="source" value="${source!}"></label></p>
<p><label>SSH private key (left blank on edit, the saved key stays)<br><textarea name="sshkey" rows="4" cols="80">${sshkey!}</textarea></label></p>
<p><label>or upload the key file<br><input type="file" name="private_key"></label></p>
<p><label>SSH key file name (default sshkey.pem)<br><input name="sshkeyfilename" value="${sshkeyfilename!}"></label></p>
<p><label>Vault password<br><input type="password" name="vaultpass" value="${vaultpass!}"></label></p>
