/*
 * Runs the login loop. It waits for a card on the reader set up by init, asks each provider file
 * in turn for the token serial, and passes the first non-empty one to the page's SCLogin function.
 * Errors go to SCError, and the loop waits for the card to be removed before trying again. When a
 * removal leaves no card present, the page is told to close and the thread ends.
 */
package it.zalderix.applet.smartCard.login;

import it.zalderix.applet.base.Logger;
import it.zalderix.applet.elcoApplet;
import it.zalderix.smartcard.SmartCard;

public class LoginCardListener extends BaseCardListener  {
	@Override
	public void run() {
		Logger.writeInfo(this.getClass().getName() + " - run - Start");
		String cardId;
		String [] paths = getLibraryPaths();
		//Mi blocco qui se non trovo il path dei provider
		if(paths.length  == 0)
			return;
		try {
			while(true){
				Logger.writeInfo(this.getClass().getName() + " - WaitForSmartCardInserted");
				reader.WaitForSmartCardInserted();
				Logger.writeInfo(this.getClass().getName() + " - SmartCardInserted");
				if (reader.isSmartCardPresent()){
					Logger.writeInfo(this.getClass().getName() + " - SmartCardPresent");

					SmartCard smartCard;
					try{	
						smartCard = reader.connect();
					}catch(Exception e){
						applet.CallJS("SCError('Inserire Correttamente la SmartCard.')");
						reader.WaitForSmartCardRemoved();
						continue;
					}

					cardId = null;
					try{
						for (String path : paths) {
							// Paths are tried in order; the first non-empty serial ends the
							// search.
							cardId = this.getSmartCardId(path, true);
							if(cardId != null && !cardId.equalsIgnoreCase(""))
								break;
						}
						if(cardId == null || cardId.equalsIgnoreCase(""))
							throw new Exception("Nessun numero di serie dal provider");
					}catch(Exception e){
						applet.CallJS("SCError('SmartCard non supportata per il login.')");
						reader.WaitForSmartCardRemoved();
						continue;
					}
					// The id is escaped because it sits inside a single-quoted JavaScript string.
					applet.CallJS("SCLogin('" + elcoApplet.escapeJs(cardId) + "')");
					Logger.writeInfo(this.getClass().getName() + " - run - Tentativo di login con CardId: " + cardId);
				}
				Logger.writeInfo(this.getClass().getName() + " - WaitForSmartCardRemoved");
				reader.WaitForSmartCardRemoved();
				Logger.writeInfo(this.getClass().getName() + " - SmartCardRemoved");
				if (!reader.isSmartCardPresent()){
					//Rimuovo la card lo ricarico 
					applet.CallJS("closePage()");
					return;
				}
			}
		} catch (Exception e) {
			Logger.writeError(this.getClass().getName() + " - run - Error: "+ e.getMessage());
		}
	}
}
