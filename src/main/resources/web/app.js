'use strict';
const $ = id => document.getElementById(id);
let view = 'overview', demo = false;

function error(message) { $('error').textContent = message; $('error').hidden = !message; }

async function call(path, form) {
  error('');
  const r = await fetch('/api/' + path, {method: 'POST', body: new URLSearchParams(form ? new FormData(form) : [])});
  const data = await r.json();
  // a session that ended on the server goes back to the connect form
  if (r.status === 401 && path !== 'connect') show({live: false});
  if (data.error) throw new Error(data.error);
  return data;
}

function show(state) {
  demo = demo && state.live;
  $('connect').hidden = state.live; $('work').hidden = $('disconnect').hidden = !state.live;
  $('who').textContent = !state.live ? '' : demo ? 'Demo: sample answers' : state.user + ' @ ' + state.host;
  if (state.live) load();
}

function render(data) {
  const rows = data.addressed || data;
  $('summary').textContent = data.addressed ? `${data.email || 'You have no e-mail address.'} · ${data.instances} instances in 7 days, ${data.failed} failed · ${data.publications} publications · sent to you:` : rows.length + ' found.';
  $('rows').replaceChildren(...rows.map(row => {
    const tr = document.createElement('tr');
    for (const text of [row.name, row.owner, row.status || '', row.updated, row.roles.join(', ') || 'not you', (row.complete ? '' : row.reason) + (row.emailed ? '' : ' not e-mailed')]) tr.insertCell().textContent = text;
    return tr;
  }));
}

async function load() {
  for (const b of document.querySelectorAll('nav button')) b.classList.toggle('on', b.dataset.view === view);
  $('filter').hidden = view === 'overview';
  try { render(demo ? DEMO[view] : await call(view, $('filter'))); } catch (e) { error(e.message); }
}

for (const b of document.querySelectorAll('nav button')) b.onclick = () => { view = b.dataset.view; load(); };
$('filter').onsubmit = e => { e.preventDefault(); load(); };
$('connect').onsubmit = e => { e.preventDefault(); call('connect', e.target).then(show, x => error(x.message)); };
$('disconnect').onclick = () => demo ? show({live: false}) : call('disconnect').then(show, x => error(x.message));
$('demo').onclick = () => { demo = true; show({live: true}); };
call('state').then(show, e => error(e.message));
