<dl>
    <dt>Playbook file</dt><dd>${playbook!}</dd>
    <dt>Playbook text</dt><dd><pre>${playbookarea!}</pre></dd>
    <dt>Inventory file</dt><dd>${inventory!}</dd>
    <dt>Inventory text</dt><dd><pre>${inventoryarea!}</pre></dd>
    <dt>Multiple inventories</dt><dd>${multipleinventories!}</dd>
    <dt>Hosts</dt><dd>${hosts!}</dd>
    <dt>Tags</dt><dd>${tags!}</dd>
    <dt>Other arguments</dt><dd>${other!}</dd>
    <dt>Source folder</dt><dd>${source!}</dd>
    <dt>SSH private key</dt><dd><pre>${sshkey!}</pre></dd>
    <dt>SSH key file name</dt><dd>${sshkeyfilename!}</dd>
    <dt>Vault password</dt><dd>${vaultpass!}</dd>
</dl>
