'use strict';
// Sample answers in the API's own shapes, for the demo on the connect form.
const DEMO = (() => {
  const row = (name, roles, status, complete = true) => ({id: name.length, name, kind: status ? 'Webi' : 'Publication', owner: 'admin', updated: '2026-01-05T06:00:00Z',
    status, roles, complete, reason: 'Contains a placeholder, inherited setting, or unresolved recipient value.', emailed: true});
  const instances = [row('Daily sales', ['To'], 'success'), row('Weekly finance', ['Cc', 'Bcc'], 'failed'), row('Team digest', [], 'success', false)];
  const publications = [row('Regional sales', ['Cc'])];
  return {instances, publications, overview: {email: 'jane.doe@example.com', instances: 3, failed: 1, publications: 1, addressed: [...instances, ...publications].filter(r => r.roles.length)}};
})();
