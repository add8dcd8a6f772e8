/*
 * Plain holder for one product's text fields, set once by the constructor but left public and
 * mutable for any caller.
 */
package com.selsarex.inapppay;

public class Element {

	public String title, desc, price, type, id, currency, number, msg;

	public Element(String type, String id, String title, String desc, String price, String currency, String number, String msg) {
		this.title = title;
		this.desc = desc;
		this.price = price;
		this.type = type;
		this.id = id;
		this.currency = currency;
		this.number = number;
		this.msg = msg;
	}

}
