<!DOCTYPE html>
<html><head><title>Ansible settings</title></head><body>
<p><a href="${req.contextPath}/">Bamboo</a></p>
<h1>Ansible settings</h1>
<p>Defaults for every Ansible and Ansible Playbook task.</p>
<form method="post" action="${req.contextPath}/admin/ansible/saveAnsible.action">
<p><label>Forks (--forks, when a positive number)<br><input name="forks" value="${action.forks!}"></label></p>
<p><label>Skip SSH host key checking ("true")<br><input name="knownhosts" value="${action.knownhosts!}"></label></p>
<p><label>SSH multiplexing ("true")<br><input name="sshmux" value="${action.sshmux!}"></label></p>
<p><label>SSH options<br><input name="sshopts" value="${action.sshopts!}"></label></p>
<p><label>SSH ciphers<br><input name="cypher" value="${action.cypher!}"></label></p>
<p><label>Extra global Ansible arguments<br><input name="ansibleglobals" value="${action.ansibleglobals!}"></label></p>
<p><label>Log filter (regular expression of what the build log masks)<br><input name="sedfilter" value="${action.sedfilter!}"></label></p>
<p><label>Environment filter of Custom Deployments (regular expression of environment names)<br><input name="globalEnvironmentFilter" value="${action.globalEnvironmentFilter!}"></label></p>
<p><label>Extra vars offered on deployment (comma-separated)<br><input name="customExtraVars" value="${action.customExtraVars!}"></label></p>
<p><button type="submit">Save</button></p>
</form>
</body></html>
