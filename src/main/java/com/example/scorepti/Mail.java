/*
 * Sends one SMTP message with JavaMail: a caller builds Mail with the connection settings, fills
 * recipients, sender, subject, body and an optional attachment path through the setters, then
 * calls send. Mail is its own Authenticator, so with auth on the session gets the stored user and
 * password from getPasswordAuthentication.
 */
package com.example.scorepti;

import java.io.File;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Envoi d'un e-mail par SMTP (JavaMail), avec le serveur, le port et l'utilisateur des paramètres.
 */
public class Mail extends Authenticator {

	private String user;
	private String password;
	private String host;
	private String port;
	private boolean auth;

	private String[] to = {};
	private String from = "";
	private String subject = "";
	private String body = "";
	private String attachment = "";

	public Mail(String user, String password, String host, String port, boolean auth) {
		this.user = user;
		this.password = password;
		this.host = host;
		this.port = port;
		this.auth = auth;
	}

	/**
	 * Renvoie vrai une fois l'e-mail remis au serveur, faux s'il n'a ni destinataire ni serveur.
	 */
	public boolean send() throws Exception {
		// An empty recipient list or server returns false before any connection; setTo must not be
		// given null, since length is read here.
		if (to.length == 0 || host.length() == 0) {
			return false;
		}
		Properties props = new Properties();
		props.put("mail.smtp.host", host);
		// An empty port falls back to 25; any other text, such as 587, is passed on as is.
		props.put("mail.smtp.port", port.length() == 0 ? "25" : port);
		props.put("mail.smtp.auth", String.valueOf(auth));
		// Without auth the session gets no authenticator, so no credentials are offered.
		Session session = auth ? Session.getInstance(props, this) : Session.getInstance(props);

		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(from));
		InternetAddress[] addressTo = new InternetAddress[to.length];
		for (int i = 0; i < to.length; i++) {
			addressTo[i] = new InternetAddress(to[i]);
		}
		msg.setRecipients(Message.RecipientType.TO, addressTo);
		msg.setSubject(subject, "UTF-8");

		Multipart multipart = new MimeMultipart();
		MimeBodyPart texte = new MimeBodyPart();
		texte.setText(body, "UTF-8");
		multipart.addBodyPart(texte);
		// An empty path sends text only; otherwise the file is attached under its last path
		// element, e.g. dir/photo.jpg as photo.jpg, and its content is read when the message is
		// written.
		if (attachment.length() != 0) {
			MimeBodyPart pieceJointe = new MimeBodyPart();
			pieceJointe.setDataHandler(new DataHandler(new FileDataSource(attachment)));
			pieceJointe.setFileName(new File(attachment).getName());
			multipart.addBodyPart(pieceJointe);
		}
		msg.setContent(multipart);
		// Transport.send throws on any failure, so true means the server accepted the message.
		Transport.send(msg);
		return true;
	}

	@Override
	public PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(user, password);
	}

	public void addAttachment(String filename) {
		attachment = filename;
	}

	public void setTo(String[] to) {
		this.to = to;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setBody(String body) {
		this.body = body;
	}
}
