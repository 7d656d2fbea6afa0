package se.melterel.bg.graphics;

import se.melterel.bg.GameSession;

// Runs a game action of the current session on its own thread.
class ActionThread extends Thread {
	
	private byte action;
	
	public ActionThread(byte act) {
		action = act;
	}
	
	public void run() { 
		// Codes other than 1, 2 or 3 do nothing.
		switch (action) {
		// Turn 1 uses players[0], otherwise players[1]; no double is offered.
		case 1:  GameSession.current.players[GameSession.current.board.getTurn() == 1? 0: 1].startGame(false, GameSession.current, null, null);
        	break;
        case 2: GameSession.current.startNewGame();
        	break;
        // Doubling is allowed as canDouble() reports.
        case 3: GameSession.current.players[GameSession.current.board.getTurn() == 1? 0: 1].startGame(GameSession.current.canDouble(), GameSession.current, null, null);
        }
	}
	 

}
