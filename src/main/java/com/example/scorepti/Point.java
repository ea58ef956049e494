/*
 * Plain holder for one round-point row: id, point code, coordinates text, attachment path, integer
 * type, comment and label, each set without checks. RondeService reads all of them except the type
 * to build its e-mail, and checks the attachment path for null.
 */
package com.example.scorepti;

/**
 * Un point de ronde de la table table_points.
 */
public class Point {

	private int id;
	private String point;
	private String gps;
	private String pieceJointe;
	private int type;
	private String commentaire;
	private String libelle;

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public String getPoint() {
		return point;
	}

	public void setPoint(String point) {
		this.point = point;
	}

	public String getGPS() {
		return gps;
	}

	public void setGPS(String gps) {
		this.gps = gps;
	}

	public String getPieceJointe() {
		return pieceJointe;
	}

	public void setPieceJointe(String pieceJointe) {
		this.pieceJointe = pieceJointe;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getCommentaire() {
		return commentaire;
	}

	public void setCommentaire(String commentaire) {
		this.commentaire = commentaire;
	}

	public String getLibelle() {
		return libelle;
	}

	public void setLibelle(String libelle) {
		this.libelle = libelle;
	}
}
