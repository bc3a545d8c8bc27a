<p><label>Host pattern<br><input name="playbook" value="${playbook!}"></label></p>
<p><label>Inventory file<br><input name="inventory" value="${inventory!}"></label></p>
<p><label>Module arguments<br><input name="hosts" value="${hosts!}"></label></p>
<p><label>Tags<br><input name="tags" value="${tags!}"></label></p>
<p><label>Other arguments<br><input name="other" value="${other!}"></label></p>
<p><label>Source folder, inside the working directory<br><input name="source" value="${source!}"></label></p>
<p><label>SSH private key (left blank on edit, the saved key stays)<br><textarea name="sshkey" rows="4" cols="80">${sshkey!}</textarea></label></p>
<p><label>or upload the key file<br><input type="file" name="private_key"></label></p>
<p><label>SSH key file name (default sshkey.pem)<br><input name="sshkeyfilename" value="${sshkeyfilename!}"></label></p>
