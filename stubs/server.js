/*
 * Stand-in servers for every host that the app calls (see README): the content, promotion,
 * more-apps and notification services and the image hosts over plain http on 127.0.0.1:80 and
 * https on 127.0.0.1:443, and the two Firebase databases through firebase-server, one on
 * 127.0.0.1:443 (your-firebase-app.firebaseio.com) and one on 127.0.0.2:443 (likes-store.example).
 * Usage: node server.js <data folder> <run folder>
 */
const fs = require('fs');
const path = require('path');
const http = require('http');
const https = require('https');
const FirebaseServer = require('firebase-server');

const dataDir = path.resolve(process.argv[2] || path.join(__dirname, 'data'));
const runDir = path.resolve(process.argv[3] || path.join(__dirname, 'run'));
const store = JSON.parse(fs.readFileSync(path.join(dataDir, 'store.json'), 'utf8'));
const tls = {
  key: fs.readFileSync(path.join(runDir, 'server.key')),
  cert: fs.readFileSync(path.join(runDir, 'server.crt')),
};

function feed(category) {
  const items = store.records.filter((r) => category === '0' || String(r.category) === category);
  return [{ item: items }];
}

function nextNotification(last) {
  const later = store.notifications
    .filter((n) => last === 'null' || n.create_on > last)
    .sort((a, b) => (a.create_on < b.create_on ? -1 : 1));
  return later.length ? later[0] : { status: 'none' };
}

function sendImage(res, name) {
  const dir = path.join(dataDir, 'img');
  const candidates = [name, name.replace(/^\d+dpi_/, '')].map((n) => path.join(dir, path.basename(n)));
  const file = candidates.find((f) => fs.existsSync(f));
  if (!file) {
    res.writeHead(404);
    return res.end();
  }
  res.writeHead(200, { 'Content-Type': file.endsWith('.png') ? 'image/png' : 'image/jpeg' });
  res.end(fs.readFileSync(file));
}

function route(req, res) {
  const url = new URL(req.url, 'http://' + (req.headers.host || 'localhost'));
  const p = url.pathname;
  let m;
  const json = (body) => {
    res.writeHead(200, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(body));
  };
  if ((m = p.match(/\/click\/[^/]+\/([^/]*)\/(.*)\/([^/]+)\/?$/))) {
    fs.appendFileSync(path.join(runDir, 'clicks.log'), `${req.method} ${m[1]} ${m[2]} ${m[3]}\n`);
    res.writeHead(200);
    return res.end();
  }
  if ((m = p.match(/\/register\/[^/]+\/[^/]*\/?$/))) return json(store.register);
  if ((m = p.match(/\/appfeed\/[^/]+\/([^/]+)\/?$/))) return json(feed(m[1]));
  if (p.endsWith('/feedRecords.php')) return json(feed('0'));
  if (p.match(/\/featuredbanner\/[^/]+\/?$/)) return json(store.featured);
  if (p.match(/\/banner\/[^/]+\/?$/)) return json(store.moreapps);
  if ((m = p.match(/\/notification\/[^/]+\/[^/]*\/([^/]*)\/?$/))) return json(nextNotification(decodeURIComponent(m[1])));
  if ((m = p.match(/\/(?:img|app)\/([^/]+)$/))) return sendImage(res, decodeURIComponent(m[1]));
  res.writeHead(404);
  res.end();
}

function listen(server, port, host) {
  return new Promise((resolve) => server.listen(port, host, resolve));
}

(async () => {
  const plain = http.createServer(route);
  const secure = https.createServer(tls, route);
  const likesStore = https.createServer(tls, route);
  await listen(plain, 80, '127.0.0.1');
  await listen(secure, 443, '127.0.0.1');
  await listen(likesStore, 443, '127.0.0.2');
  new FirebaseServer({ server: secure }, 'your-firebase-app.firebaseio.com', store.firebase);
  new FirebaseServer({ server: likesStore }, 'likes-store.example', store.likesStore);
  console.log('listening');
})();
