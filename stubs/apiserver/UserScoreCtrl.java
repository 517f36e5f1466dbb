/*
 * Stand-in for the app's HTTP API server (not rebuilt here): "userScore.do" - the user's coins
 * (金币), kept as a ledger of "userScore" rows (see Ctrl).
 */
package apiserver;

public class UserScoreCtrl extends Ctrl {

	/** The coins of the session user (an integer). */
	public Object getScore(Req r) {
		return scoreOf(r.user().get("id"));
	}
}
