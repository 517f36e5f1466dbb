/*
 * Holds a price and depotCount pair; the array constructor reads txt[0] and txt[1], and toString
 * appends ",0".
 */
package com.mm.chat.app.entity;

public class Mapping {
	
	public String price;
	public String depotCount;
	
	public Mapping(){}

	public Mapping(String[] txt){
		price = txt[0];
		depotCount = txt[1];
	}
	
	@Override
	public String toString(){
		return price + "," + depotCount + "," + 0;
	}
}
