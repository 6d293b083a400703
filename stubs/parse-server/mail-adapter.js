/*
 * Stand-in for a real e-mail adapter of Parse Server (e.g. a SMTP / Mailgun adapter).
 * It sends nothing: each mail is appended as one JSON line to a file, so a test can read
 * the e-mail verification or password reset link:
 *   {"time":"...","kind":"verifyEmail"|"passwordReset"|"mail","to":"...","subject":"...","text":"...","link":"..."}
 * Options: { file } (default: ./mails.jsonl in the server's working directory).
 */
const fs = require('fs');
const path = require('path');

module.exports = function MailAdapter(options = {}) {
  const file = path.resolve(options.file || 'mails.jsonl');
  fs.mkdirSync(path.dirname(file), { recursive: true });

  function write(record) {
    const line = JSON.stringify({ time: new Date().toISOString(), ...record }) + '\n';
    fs.appendFileSync(file, line);
    return Promise.resolve();
  }

  return {
    // Generic mail (Parse.Cloud.sendEmail from cloud code).
    sendMail({ to, subject, text, html }) {
      return write({ kind: 'mail', to, subject, text, html });
    },
    sendVerificationEmail({ link, appName, user }) {
      const to = user.get('email');
      const text = 'Hi,\n\nYou are being asked to confirm the e-mail address ' + to + ' with ' + appName +
        '\n\nClick here to confirm it:\n' + link;
      return write({ kind: 'verifyEmail', to, username: user.get('username'),
        subject: 'Please verify your e-mail for ' + appName, text, link });
    },
    sendPasswordResetEmail({ link, appName, user }) {
      const to = user.get('email') || user.get('username');
      const text = 'Hi,\n\nYou requested to reset your password for ' + appName +
        (user.get('username') ? " (your username is '" + user.get('username') + "')" : '') +
        '.\n\nClick here to reset it:\n' + link;
      return write({ kind: 'passwordReset', to, username: user.get('username'),
        subject: 'Password Reset for ' + appName, text, link });
    },
  };
};
