<!DOCTYPE html>
<html><head><title>Custom Deployments</title></head><body>
<p><a href="${req.contextPath}/">Bamboo</a></p>
<h1>Custom Deployments</h1>
<form method="post" action="${req.contextPath}/custom/deployments/customDeployments.action">
<p><label>Deployment project <select name="selectedProject">
<#list action.deploymentProjects as project><option<#if project == action.selectedProject> selected</#if>>${project}</option></#list>
</select></label> <button type="submit">Show</button></p>
</form>
<#if action.licensed == "false">
<p>Your license for Custom Deployments is invalid or expired.</p>
<#else>
<table>
<tr><th>Project</th><th>Environment</th><th>Last deployment</th><th></th></tr>
<#list action.deploymentObjects as deployment>
<tr><td>${deployment.projectName}</td><td>${deployment.environmentName}</td>
<td><#if deployment.lastVersion??>${deployment.lastVersion.deploymentVersion.name} (result ${deployment.lastVersion.id})<#else>none</#if></td>
<td><#if deployment.canExecute><a href="${req.contextPath}/custom/deployments/customDeploymentVersion.action?projectId=${deployment.projectId}&amp;environmentId=${deployment.environmentId}">Deploy</a><#else>not allowed to deploy</#if></td></tr>
</#list>
</table>
</#if>
</body></html>
