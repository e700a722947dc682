/*
 * Walks the default PC/SC terminals, connects to each one holding a card to read its ATR, and
 * collects the reader name with the ATR as upper-case hex.
 */
package rs.garvilio.kdp.lpa.epia.smartcard;

import eu.europa.esig.dss.DSSUtils;

import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists the cards present in the PC/SC readers. No PC/SC service or no reader gives an empty list.
 */
public class SmartcardDetector {

	private static final Logger logger = LoggerFactory.getLogger(SmartcardDetector.class);

	public List<DetectedCard> detectCards() {
		List<DetectedCard> cards = new ArrayList<>();
		try {
			for (CardTerminal terminal : TerminalFactory.getDefault().terminals().list()) {
				if (terminal.isCardPresent()) {
					// "*" accepts any protocol the card offers.
					Card card = terminal.connect("*");
					// Example: ATR bytes 3B 7F become "3B7F".
					cards.add(new DetectedCard(terminal.getName(), DSSUtils.toHex(card.getATR().getBytes()).toUpperCase()));
					// false disconnects without resetting the card.
					card.disconnect(false);
				}
			}
		} catch (Exception e) {
			// One catch covers the whole loop, so a failure on any reader ends the scan and
			// returns the cards found before it.
			logger.info("Card detection found no reader: {}", e.getMessage());
		}
		logger.debug("Detected cards: {}", cards);
		return cards;
	}
}
