/*
 * Contract for activities that show short tips and hide a wait indicator.
 */
package com.mm.chat.app.activity.common;

public interface IBaseMethod {

	public void showTip(String content);
	
	public void hideWait();
	
	
}
