<dl>
    <dt>Host pattern</dt><dd>${playbook!}</dd>
    <dt>Inventory file</dt><dd>${inventory!}</dd>
    <dt>Module arguments</dt><dd>${hosts!}</dd>
    <dt>Tags</dt><dd>${tags!}</dd>
    <dt>Other arguments</dt><dd>${other!}</dd>
    <dt>Source folder</dt><dd>${source!}</dd>
    <dt>SSH key file name</dt><dd>${sshkeyfilename!}</dd>
</dl>
