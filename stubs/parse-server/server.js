/*
 * Local Parse server for tests, CI and the app's start command (started by start.sh, which sets
 * the working directory to the run dir: uploaded files, logs and mails land there).
 * Every setting comes from an environment variable with a plain default; see start.sh.
 */
const path = require('path');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const MailAdapter = require('./mail-adapter');

const env = (name, dflt) => (process.env[name] !== undefined && process.env[name] !== '' ? process.env[name] : dflt);
const host = env('PARSE_HOST', '127.0.0.1');
const port = Number(env('PARSE_PORT', '1337'));
const mountPath = '/parse';
const serverURL = `http://${host}:${port}${mountPath}`;
const runDir = process.cwd();

const options = {
  appId: env('PARSE_APP_ID', 'smartcontrol'),
  masterKey: env('PARSE_MASTER_KEY', 'smartcontrol-master'),
  appName: env('PARSE_APP_NAME', 'Smart Control'),
  databaseURI: env('PARSE_DATABASE_URI', 'postgres://parse@127.0.0.1:54329/parse'),
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  serverURL,
  publicServerURL: env('PARSE_PUBLIC_SERVER_URL', serverURL),
  host,
  port,
  mountPath,
  verifyUserEmails: true,
  preventLoginWithUnverifiedEmail: false, // the app itself checks emailVerified
  // A reset for an unknown address fails, with EMAIL_NOT_FOUND (205) as the app expects of its
  // cloud (Parse Server itself answers OBJECT_NOT_FOUND, 101).
  passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false },
  middleware: (req, res, next) => {
    if (req.path.endsWith('/requestPasswordReset')) {
      const json = res.json.bind(res);
      res.json = (body) => json(body && body.code === 101 ? { code: 205, error: body.error } : body);
    }
    next();
  },
  // The app (Parse Android SDK 1.13.1, written against parse.com) saves to classes it creates itself.
  allowClientClassCreation: env('PARSE_ALLOW_CLIENT_CLASS_CREATION', 'true') === 'true',
  filesAdapter: new FSFilesAdapter({ filesSubDirectory: '' }), // ./files under the run dir
  emailAdapter: MailAdapter({ file: env('PARSE_MAIL_FILE', path.join(runDir, 'mails.jsonl')) }),
  logsFolder: path.join(runDir, 'logs'),
  logLevel: env('PARSE_LOG_LEVEL', 'info'),
};
// An empty PARSE_CLIENT_KEY turns the client key off (then any client is accepted without one).
const clientKey = process.env.PARSE_CLIENT_KEY === undefined ? 'smartcontrol-client' : process.env.PARSE_CLIENT_KEY;
if (clientKey) {
  options.clientKey = clientKey;
}

ParseServer.startApp(options).then(
  () => console.log(`parse-server ${require('parse-server/package.json').version} on ${serverURL} (appId ${options.appId})`),
  (e) => {
    console.error('parse-server failed to start:', e);
    process.exit(1);
  }
);
