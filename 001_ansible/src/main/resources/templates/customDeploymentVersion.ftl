<!DOCTYPE html>
<html><head><title>Deploy to ${action.environmentName}</title></head><body>
<p><a href="${req.contextPath}/">Bamboo</a> &gt; <a href="${req.contextPath}/custom/deployments/customDeployments.action">Custom Deployments</a></p>
<h1>Deploy to ${action.environmentName}</h1>
<p>Latest version: ${action.latestVersion}</p>
<form method="post" action="${req.contextPath}/plugins/servlet/customdeployment" onsubmit="joinChecked(this)">
<input type="hidden" name="environmentId" value="${action.environmentId}">
<p><label>Version <select name="versionId"><#list action.versions as version><option value="${version.id}">${version.name}</option></#list></select></label></p>
<#list action.variables as variable>
<#assign element = action.getTemplate(variable.key)>
<p>${variable.key}:
<#if element.type == "checkbox">
<input type="hidden" name="variable_${variable.key}" value="${variable.value}" data-separator="${element.separator}">
<#list element.values as value><label><input type="checkbox" data-variable="variable_${variable.key}" value="${value}"> ${value}</label> </#list>
<#elseif element.type == "select">
<select name="variable_${variable.key}"><#list element.values as value><option>${value}</option></#list></select>
<#else>
<input name="variable_${variable.key}" list="values_${variable.key}" value="${variable.value}">
<datalist id="values_${variable.key}"><#list element.values as value><option value="${value}"></#list></datalist>
</#if>
</p>
</#list>
<p><button type="submit">Deploy</button></p>
</form>
<h2>History</h2>
<table>
<tr><th>Result</th><th>Version</th><th>Triggered by</th><th>Variables</th></tr>
<#list action.historyItems as result>
<tr><td>${result.id}</td><td>${result.deploymentVersion.name}</td><td>${result.triggerReason.parameters["ManualBuildTriggerReason.userName"]!}</td>
<td><#list result.variables as name, value>${name}=${value} </#list></td></tr>
</#list>
</table>
<script>
// Each group of check boxes posts its ticked values joined with its separator, as one value.
function joinChecked(form) {
    form.querySelectorAll('input[data-separator]').forEach(function (joined) {
        var ticked = form.querySelectorAll('input[data-variable="' + joined.name + '"]:checked');
        joined.value = Array.prototype.map.call(ticked, function (box) { return box.value; }).join(joined.dataset.separator);
    });
}
</script>
</body></html>
