/*
 * Plain holder for one contact row: an integer id and the name, first name and phone text, each
 * set by its own setter with no checks, so any text may stay null.
 */
package com.example.scorepti;

/**
 * Un contact de la table table_contact.
 */
public class Contact {

	private int id;
	private String nom;
	private String prenom;
	private String telephone;

	public void setID(int id) {
		this.id = id;
	}

	public String getNom() {
		return nom;
	}

	public void setNom(String nom) {
		this.nom = nom;
	}

	public String getPrenom() {
		return prenom;
	}

	public void setPrenom(String prenom) {
		this.prenom = prenom;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}
}
