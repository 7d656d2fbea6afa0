package se.melterel.bg.graphics;

import java.util.TimerTask;

public class RefreshTask extends TimerTask {

	@Override
	public void run() {
		// Clears the board message.
		BoardView.setMessage(null);
		
	}

}
