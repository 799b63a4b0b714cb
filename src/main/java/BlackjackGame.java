/*
 * Runs a blackjack table as a numbered state machine: changeState does exit work for the old state
 * and entry work for the new one, getNextScreen reacts to key flags and moves the deal one step
 * per call, and paintScreen draws table, hands, menus and the card in flight. Cards are int[3]
 * entries {id, x, y} in Vectors for the dealer and up to two player hands, and ids 100 and above
 * are face down. The balance in stats[2][0] loses each stake when it is placed and gains payouts
 * through amountWon at the end of changeState.
 */
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BlackjackGame extends GameScreen {
	// Background colors
	private int[] tableColors = {
			0x006329,
			0xAD2910,
			0x31005A
	};
	
	// Image names
    static final String[] tableImageNames = { "bg1","bg2","bg3", 
    		 							  "fc1","fc2", "fc3", 
    		                              "crd", "box" };

	/**
	 * Handles 0 and 1 play on a win (1 once playerWin reaches getTargetScore), and 2 plays on each
	 * dealt card; releaseGame puts them back to -1.
	 */
	private static int[] sounds;
		
	// Counters
	private int state;
	/**
	 * Counts key repeats in the betting state; keyPressed grows betStep from it, and getNextScreen
	 * zeroes it when a bet hits a limit.
	 */
	private int timer;
	private int lastMenuFrame;
	
	/**
	 * Shoe of card ids 0 to 51, decks * 52 long; -1 marks a slot not yet filled while the shoe is
	 * built.
	 */
	private byte[] cards;
	/**
	 * Index of the next card to deal; dealCard rebuilds the shoe when it reaches cards.length.
	 */
	private int nextCard;
	
	// Variables
	private Vector dealerHand;
	/**
	 * Slot 1 is filled only by a split, and the code checks it for null to tell whether a second
	 * hand is in play.
	 */
	private Vector[] playerHands = new Vector[2];
	private Image background;
	private Image crdImg;
	private Image boxImg;
	private Image fcImg;
	private Image[] backgrounds;
	private Random rand;
	private int deckMenuId;
	private int deckCount;
	/**
	 * Bet limits indexed by difficulty; minBet is also the base bet step and the amount canAfford
	 * checks the balance against.
	 */
	static final int[] initialMinBets
		=  { 10, 1000, 1000 };
	private static final int[] minBet = { 10, 1000, 1000 };
	private static final int[] maxBet =
		{ 2000, 50000, 100000 };
	
	// Misc
	private boolean needsReset;
	/**
	 * Set when Back leaves a round for the menu; while set, changeState skips state resets and
	 * payouts, so the first menu item can resume lastMenu as it was.
	 */
	private boolean backToLastMenu;
	private int lastMenu;
	
	private int playerY;
	private int dealerY;
	// Card being dealt: id, x, y (ids of 100 and above are face down)
	private int[] newCard;
	/**
	 * Slide start of the card in flight, recorded when its drop from above the screen ends.
	 */
	private int newCardStartX;
	private int newCardStartY;
	private int newCardTargetX;
	private int newCardTargetY;
	/**
	 * Slide progress of the card in flight: frames done and total frames.
	 */
	private int newCardTimer;
	private int newCardFrames;
	private boolean newCardToPlayer;
	
	private int cardWidth;
	private int cardHeight;

	/**
	 * Stake per hand, already taken from the balance when betting ends, on a split or on a double.
	 */
	private int[] playerBet = new int[2];
	/**
	 * Default bet of the next round; state 101 raises it to the minimum and lowers it to the
	 * balance.
	 */
	private int prevPlayerBet;
	private int currentHand;
	private int insuranceBet;
	/**
	 * Payout credited to the balance at the end of the next changeState call, then cleared.
	 */
	private int amountWon;
	/**
	 * Net result of the round as shown by state 120; insurance and each settled hand adjust it.
	 */
	private int playerWin;
	/**
	 * When set, the current hand ends after its next card; doubling and splitting aces set it.
	 */
	private boolean doubleDown;
	private int pendingState;
	/**
	 * Cleared by OK in a dealing state, which makes moveNewCard place each card at once.
	 */
	private boolean animateDeal;
	private int betStep;
	private int maxBetStep;
	private String message;

	/**
	 * sounds is static and gets a new array per instance; rand is seeded from the clock and also
	 * seeds each shuffle.
	 */
	public BlackjackGame(Gamelet m) {
		super(m);
		
		sounds = new int[3];
		releaseGame();
		backgrounds = new Image[3];
		
		rand = new Random(System.currentTimeMillis());
	}

	protected final void releaseGame() {
		for(int i=0; i<sounds.length; i++) sounds[i] = -1;
	}

	/**
	 * A missing second or third background falls back to the first; if that is missing too,
	 * paintScreen fills with tableColors.
	 */
	protected final void onLanguageLoaded() {
		backgrounds[0] = loadImage("bg1");
		backgrounds[1] = loadImage("bg2");
		backgrounds[2] = loadImage("bg3");
		
		if(backgrounds[1] == null)
			backgrounds[1] = backgrounds[0];
		if(backgrounds[2] == null)
			backgrounds[2] = backgrounds[0];
	}

	protected final void initGame() {
		sounds[0] = SoundPlayer.loadSound("win", sounds[0]);
		sounds[1] = SoundPlayer.loadSound("winbig", sounds[1]);
		sounds[2] = SoundPlayer.loadSound("deal_card", sounds[2]);
	}

	/**
	 * Key code -5 and KEY_NUM5 count as select keys.
	 */
	protected final boolean onSelectKey(int evtCode) {
		switch (evtCode) {
		case -5:
		case KEY_NUM5:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Always true while a round is suspended, so the menu still offers to resume it; otherwise the
	 * balance must cover the level's minimum bet.
	 */
	protected final boolean canAfford(int level, long money) {
		if (backToLastMenu) {
			System.out.println("SAVE STATE so YUS");
			return true;
		}
		if (money >= minBet[level]) {
			System.out.println("funds so YUS");
			return true;
		} else {
			return false;
		}
	}

	/**
	 * For difficulty 0 this is 2000 * 5 / 4 = 2500; a round net at or above it plays the big win
	 * sound.
	 */
	protected final int getTargetScore() {
		return maxBet[difficulty] * 5 / 4;
	}

	/**
	 * Only the deck count is stored; onLoad reads it back.
	 */
	protected final void onSave(Vector v) {
		v.addElement(new Integer(deckCount));
	}

	/**
	 * If the saved list has no deck count entry, the deck count falls back to 1.
	 */
	protected final void onLoad(Vector v, int offset) {
		deckCount = 1;
		try {
			deckCount = ((Integer) v.elementAt(offset)).intValue();
		} catch (Exception x) {
		}
	}

	protected final void onOptionsMenu(int optionId) {
		deckMenuId = optionId;
		addMenuLine(getString(139) + " " + deckCount, deckMenuId);
	}

	/**
	 * Each choice cycles the deck count through 1, 2, 4, 8 and then back to 1; resetDeck builds the
	 * shoe from it.
	 */
	protected final void onOptionChosen(int optionId) {
		if (optionId == deckMenuId) {
			if (deckCount < 8)
				deckCount *= 2;
			else
				deckCount = 1;
			setLineById(getString(139) + " " + deckCount, deckMenuId);
		}
	}

	protected final boolean isExtraScreen() {
		return true;
	}

	/**
	 * Card size follows the sheet layout of 13 ranks across and 4 suits down, so a 390 x 240 image
	 * gives 30 x 60 cards. A new table drops any suspended round and reshuffles, and either a new
	 * table or needsReset returns to the menu state.
	 */
	protected final void onTableEntered(boolean newTable) {
		background = backgrounds[difficulty];
		fcImg = loadImage("fc" + (difficulty + 1));
		crdImg = loadImage("crd");
		cardWidth = crdImg.getWidth() / 13;
		cardHeight = crdImg.getHeight() / 4;
		boxImg = loadImage("box");

		if (newTable || needsReset) {
			System.out.println("RESET " + newTable + " " + needsReset);
			if (newTable) {
				backToLastMenu = false;
				needsReset = false;
				resetDeck(deckCount);
			}
			changeState(100);
		} else {
			System.out.println("NO RESET " + newTable + " " + needsReset);
		}

		addCommand(okCommand);
		removeCommand(backCommand);
		addCommand(altBackCommand);

		// Player cards sit at 75% and dealer cards at 25% of the height above the command bar.
		playerY = (height - getCommandBarHeight()) * 75 / 100;
		dealerY = (height - getCommandBarHeight()) * 25 / 100;
	}

	protected final void onTableLeft(boolean release) {
		removeCommand(okCommand);
		removeCommand(backCommand);
		removeCommand(altOkCommand);
		removeCommand(altBackCommand);

		if (release) {
			background = null;
			crdImg = null;
			boxImg = null;
			fcImg = null;
		}
	}

	/**
	 * A press while pressTimer is above zero counts as a repeat; a fresh press resets the step to
	 * the minimum bet. With minBet 10, betStep doubles at repeats 5, 10, 15 and on, giving 20, 40,
	 * 80, and stops at maxBetStep 500.
	 */
	public final void keyPressed(int keyCode) {
		if (state == 101) {
			if (pressTimer > 0)
				timer++;
			else {
				timer = 0;
				betStep = minBet[difficulty];
			}
			// Bet step doubles every fifth repeat while a key is held
			if (timer > 0 && timer % 5 == 0)
				betStep += betStep;
			if (betStep > maxBetStep)
				betStep = maxBetStep;
		} else
			timer = 0;
		super.keyPressed(keyCode);
	}

	public final void keyReleased(int keyCode) {
		super.keyReleased(keyCode);
	}

	/**
	 * Clears press flags, runs exit work for the old state and entry work for the new one, credits
	 * amountWon, and only then publishes the new state.
	 */
	private void changeState(int to) {
		frameCount = 0;
		backPressed = false;
		okPressed = false;
		int last;
		synchronized (this) {
			last = state;
			state = -1;
		}
		
		title = null;
		super.removeCommand(backCommand);
		super.removeCommand(okCommand);
		super.removeCommand(altOkCommand);
		super.removeCommand(altBackCommand);

		switch (last) {
		case 100:
			animateDeal = false;
			clearMenu();
			break;
		case 101:
			clearMenu();
			message = null;
			// The bet leaves the balance as betting ends; a resumed round skips this because its
			// bet was taken before Back.
			if (!backToLastMenu) {
				stats[2][0] -= playerBet[0];
				prevPlayerBet = playerBet[0];
			}
			break;
		case 102:
			animateDeal = true;
			break;
		case 103:
			clearMenu();
			break;
		case 104:
			clearMenu();
			break;
		case 105:
			animateDeal = true;
			break;
		case 106:
			animateDeal = true;
			break;
		case 107:
		case 108:
		case 109:
		case 110:
		case 111:
		case 112:
		case 113:
		case 114:
		case 115:
		case 116:
			message = null;
			break;
		case 120:
			playerWin = 0;
			message = null;
			break;
		}

		System.gc();
		downPresses = 0;
		upPresses = 0;

		super.removeCommand(backCommand);

		// To
		if (to == 101) {
			if (stats[2][0] <= 0)
				to = 100;
			if (!canAfford(difficulty, stats[2][0]))
				to = 100;
		}

		switch (to) {
		case 100:
			super.addCommand(okCommand);
			super.addCommand(altBackCommand);

			// A suspended round keeps its hands and card in flight so it can be resumed.
			if (!backToLastMenu) {
				playerWin = 0;
				playerHands[0] = null;
				playerHands[1] = null;
				dealerHand = null;
				newCard = null;
			}

			playSoundIfIdle(theme, -1);
			beginMenu(getString(90), null, 0xffa57cb0, -1);
			// The first item, which starts or resumes a round, appears only when canAfford allows
			// it.
			if (canAfford(difficulty, stats[2][0]))
				addMenuLine(getString(14), 0);
			addMenuLine(getString(91), 2);
			addMenuLine(this.getRoomLabel(), 4);
			addMenuLine(getString(99), 3);
			addMenuLine(getString(95), 1);
			addMenuLine(getString(119), 5);
			addMenuLine(getString(15), 6);
			addMenuLine(getString(94), 7);
			finishMenu();
			break;
		case 101:
			super.addCommand(okCommand);
			super.addCommand(backCommand);
			// For example, a last bet of 50 with a balance of 30 starts this round at 30.
			if (!backToLastMenu) {
				currentHand = 0;
				doubleDown = false;
				if (prevPlayerBet < minBet[difficulty])
					prevPlayerBet = minBet[difficulty];
				if (prevPlayerBet > stats[2][0])
					prevPlayerBet = (int) stats[2][0];
				playerBet[0] = prevPlayerBet;
				insuranceBet = 0;
				selectedLine = 0;

				playerWin = 0;
				playerHands[0] = null;
				playerHands[1] = null;
				dealerHand = null;
				newCard = null;
			}
			beginMenu(getString(159), null, 0xff96ffb1, 0xff96ffb1);
			addMenuLine(getString(162) + " " + this.formatMoney(playerBet[0]),
					162);
			finishMenu();
			anchorY += lineHeight() * -200 / 100;

			message = getString(140) + " "
					+ this.formatMoney(stats[2][0] - playerBet[0]);
			timer = 0;
			betStep = minBet[difficulty];
			// Holding a key can grow the step to at most 50 times the minimum bet.
			maxBetStep = betStep * 50;
			break;
		case 102:
			title = getString(163);
			super.addCommand(okCommand);
			super.addCommand(backCommand);
			if (!backToLastMenu) {
				playerWin = 0;
				animateDeal = true;
				newCardToPlayer = true;
				dealerHand = new Vector();
				playerHands[0] = new Vector();
			}
			break;
		case 103:
			super.addCommand(okCommand);
			super.addCommand(backCommand);
			beginMenu(getString(161), null, 0xffa57cb0, -1);
			addMenuLine(getString(11), 11);
			addMenuLine(getString(12), 12);
			finishMenu();
			break;
		case 104:
			super.addCommand(okCommand);
			super.addCommand(backCommand);
			beginMenu(getString(160), null, 0xffa57cb0, -1);
			int cardRank, cardRank2;

			// Split needs no split so far, a balance that covers a second equal stake, and two
			// cards whose rank index (id % 13) matches or is 9 or more, so any two ten-valued
			// cards qualify; cardRank is assigned in the first comparison and reused in the
			// second.
			if( // Can split
					playerHands[1] == null
					&& (stats[2][0] >= playerBet[0])
					&& ((playerHands[0].size() == 2)
							&& (((cardRank = ((int[]) playerHands[0]
									.elementAt(0))[0] % 13) == (cardRank2 = ((int[]) playerHands[0]
									.elementAt(1))[0] % 13)) || (cardRank >= 9 && cardRank2 >= 9)))
			)
				addMenuLine(getString(143), 143);
			addMenuLine(getString(145), 145);
			addMenuLine(getString(144), 144);
			// Doubling needs exactly two cards in the current hand and a balance that covers its
			// stake again.
			if ((
					playerHands[currentHand].size() == 2)
					&& (stats[2][0]   >= playerBet[currentHand])
					)
				addMenuLine(getString(142), 142);
			finishMenu();

			textAlign = TEXTALIGN_RIGHT;
			verticalAlign = VALIGN_BOTTOM;
			anchorX = width - width / 16;
			anchorY = height - getCommandBarHeight() - lineHeight() * 150
					/ 100;
			break;
		case 105:
			title = getString(163);
			if (!animateDeal) {
				super.removeCommand(okCommand);
				super.addCommand(altOkCommand);
			} else {
				super.addCommand(okCommand);
			}
			super.addCommand(backCommand);

			// A resumed round keeps its card in flight instead of dealing another.
			if (!backToLastMenu)
				dealCard(true);
			break;
		case 106:
			title = getString(164);
			super.addCommand(okCommand);
			super.addCommand(backCommand);
			break;
		case 107:
			super.addCommand(okCommand);
			super.addCommand(backCommand);
			title = getString(151);
			break;
		case 108:
			title = getString(148);
			super.addCommand(okCommand);
			super.addCommand(backCommand);
			break;
		case 109:
			title = getString(146);
			super.addCommand(okCommand);
			super.addCommand(altBackCommand);
			// The stake was already taken, so bet * 2 returns it plus even money, while playerWin
			// counts only the gain.
			amountWon = playerBet[currentHand] * 2;
			playerWin += playerBet[currentHand];
			System.out.println("PLR WINNING=" + amountWon + ", Total=" + playerWin + ", Ins=" + insuranceBet);
			break;
		case 110:
			super.addCommand(okCommand);
			super.addCommand(altBackCommand);
			title = getString(146);
			// Blackjack pays 3:2 on top of the stake: a bet of 100 returns 250 and adds 150 to
			// playerWin; with integer division a bet of 15 returns 37.
			amountWon = playerBet[currentHand] * 5 / 2;
			playerWin += amountWon - playerBet[currentHand];
			System.out.println("PLR BJ WINNING=" + amountWon + ", Total=" + playerWin + ", Ins=" + insuranceBet);
			break;
		case 111:
			super.addCommand(okCommand);
			super.addCommand(altBackCommand);
			title = getString(147);
			if (!backToLastMenu) {
				playerWin -= playerBet[currentHand];
				if (currentHand >= playerHands.length - 1
						|| playerHands[currentHand + 1] == null) {
					System.out.println("CLR WINNING=" + amountWon + ", Total=" + playerWin + ", Ins=" + insuranceBet);
					amountWon = 0;
				}
				System.out.println("DLR WINNING=" + amountWon + ", Total=" + playerWin + ", Ins=" + insuranceBet);
			}
			break;
		case 112:
			super.addCommand(okCommand);
			super.addCommand(altBackCommand);
			title = getString(152);
			amountWon = 0;
			// The stake goes straight back to the balance instead of through amountWon, so no win
			// sound plays.
			stats[2][0] += playerBet[currentHand];
			break;
		case 113:
		case 115:
			super.addCommand(okCommand);
			super.addCommand(altBackCommand);
			currentHand = 0;
			title = getString(149);
			break;
		case 114:
		case 116:
			super.addCommand(okCommand);
			super.addCommand(altBackCommand);
			currentHand = 1;
			title = getString(150);
			break;
		case 118: // insurance taken
			super.addCommand(okCommand);
			super.addCommand(altBackCommand);
			title = getString(163);
			if (!backToLastMenu) {
				// Insurance costs half the first hand's stake, e.g. 50 on a bet of 100, and counts
				// against playerWin.
				insuranceBet = playerBet[0] / 2;
				stats[2][0] -= insuranceBet;
				playerWin -= insuranceBet;
			}
			break;
		case 120:
			super.addCommand(okCommand);
			super.addCommand(altBackCommand);

			// With no insurance, no split and a zero net, the result screen is skipped: frameCount
			// 2000 and okPressed let getNextScreen leave state 120 on its next call.
			if (insuranceBet == 0 && playerWin == 0 && playerHands[1] == null) {
				frameCount = 2000;
				okPressed = true;
				title = "";
			} else if (playerWin > 0) {
				title = getString(155) + " " + this.formatMoney(playerWin) + "!!";
			} else if (playerWin < 0) {
				title = getString(156) + " " + this.formatMoney(-playerWin);
			} else if (insuranceBet != 0 && playerWin == 0)
				title = getString(153);
			else
				title = getString(154);
			break;
		}
		 
		// The sound follows the round's net playerWin, not the size of this payout.
		if(!backToLastMenu && amountWon != 0) {
			if(playerWin>0) {
				if(playerWin >= getTargetScore()) playSound(sounds[1]); // win big
				else playSound(sounds[0]); // win
			}
			stats[2][0] += amountWon;

			amountWon = 0;
		}

		synchronized (this) {
			state = to;
		}
	}

	/**
	 * Draws in layers: background, resting hands, value boxes, menu or title, message frame, and
	 * last the card in flight so it passes over the rest.
	 */
	protected final void paintScreen(Graphics g) {
		int lineHeight = lineHeight();
		int y;

		if (background != null) {
			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(tableColors[difficulty]);
			g.fillRect(0, 0, width, height);
		}
		
		// Draw dealer and player hands
		y = (height - getCommandBarHeight()) / 2;
		if (state > 100) {
			paintHands(g);
		}
		
		// Draw dealer player hand vals
		if (playerHands[currentHand] != null && dealerHand != null && state > 100) {
			int xoff = boxImg.getWidth() / 2;
			int yoff = -(boxImg.getHeight() / 5);
			int playerValue = handValue(playerHands[currentHand]);
			int dealerValue = handValue(dealerHand);
			if (playerValue >= 0) {
				g.setClip(0, 0, width, height);
				g.drawImage( boxImg, 0, playerY, Graphics.VCENTER|Graphics.LEFT );
				
				drawTextCentered(g, xoff-1, playerY + yoff, Integer
						.toString(playerValue).toCharArray(), 0xffff2a2a);
			}
			if (dealerValue >= 0) {
				g.setClip(0, 0, width, height);
				g.drawImage(boxImg, width-1, dealerY+cardHeight/4, Graphics.VCENTER|Graphics.RIGHT );

				drawTextCentered(g, width - 1 - xoff, dealerY 
						+ (cardHeight/4) + yoff, Integer.toString(
								dealerValue).toCharArray(), 0xffff2a2a);
			}
		}

		switch (state) {
		case 100:
			// Without funds the title switches to getString(95) on frames where frameCount % 7 is
			// 4, 5 or 6.
			if (!canAfford(difficulty, stats[2][0]) && frameCount%7>3)
				setMenuTitle(getString(95));
			else
			setMenuTitle(getString(90));
			drawMenu(g, false, true, false);
			break;
		case 101:
		case 103:
		case 104:
			// y moves below the drawn menu so the message sits under it.
			y = drawMenu(g, false, true, false) + lineHeight * 2;
			break;
		default:
			if (lines != null && lines.length > 1)
				drawMenu(g, false, lines.length > 2, false);
			else if (title != null)
				drawTitle(g, true);
			break;
		}

		if (message != null) {
			int wid = bodyFont.stringWidth(message);
			int x = width / 2 - wid / 2;
			if (state == 101) {
				drawFrame(g, x, y + lineHeight() * -50 / 100, wid,
						lineHeight(), true, true);
			} else {
				drawFrame(g, x, y + lineHeight() * -50 / 100, wid,
						lineHeight(), false, false);
			}
			g.setColor(0xff96acff);
			g.drawString(message, x, y + lineHeight() * -50 / 100 - 1,
					Graphics.TOP | Graphics.LEFT);
		} 
		
		g.setClip(0, 0, width, height);

		if (newCard != null && state > 100){
			paintCard(g, newCard, -1, newCardToPlayer);
		}
	} 

	/**
	 * Each call handles a pending Back or OK, or moves the deal one step, and returns noScreen
	 * unless a menu item or the round end picks another screen.
	 */
	protected final int getNextScreen(int noScreen) {
		int nextScreen = noScreen;
		switch (state) {
		case 100:
		case 101:
			break;
		default:
			// The selection wraps within 1 to lines.length - 1: with 3 lines, selection 2 and one
			// down press give 3, minus 1 is 2, modulo 2 is 0, plus 1 is 1.
			if (lines != null && lines.length > 1) {
				int moved = downPresses - upPresses;
				downPresses = 0;
				upPresses = 0;
				selectedLine += moved;
				selectedLine -= 1;
				while (selectedLine < 0)
					selectedLine = selectedLine + lines.length - 1;
				selectedLine %= lines.length - 1;
				selectedLine++;
			}
			break;
		}

		
		// In betting, the refund offsets the deduction changeState makes when it leaves state 101;
		// elsewhere the round is suspended with its state and frame count for a later resume.
		if (backPressed && state != 100) {
			backPressed = false;
			if (state == 101) {
				stats[2][0] += playerBet[0];
			} else {
				backToLastMenu = true;
				lastMenu = state;
				lastMenuFrame = frameCount;
			}
			changeState(100);
			needsReset = true;
		} else {
			backPressed = false;
			switch (state) {
			case 100: {
				if (okPressed) {
					okPressed = false;
					switch (getSelectedId()) {
					case 0:
						// backToLastMenu stays set through changeState(lastMenu), so entry code
						// skips its resets and payouts; it is cleared only afterwards.
						if(backToLastMenu) {
							changeState(lastMenu);
							frameCount = lastMenuFrame;
							backToLastMenu = false;
						} else {
							changeState(101);
							needsReset = true;
						}
						break;
					case 1:
						nextScreen = 20;
						needsReset = true;
						break;
					case 2:
						nextScreen = 37;
						needsReset = true;
						break;
					case 3:
						nextScreen = 36;
						needsReset = true;
						break;
					case 4:
						nextScreen = 7;
						needsReset = true;
						break;
					case 5:
						nextScreen = 15;
						needsReset = true;
						break;
					case 6:
						nextScreen = 33;
						needsReset = true;
						break;
					case 7:
						nextScreen = 34;
						needsReset = true;
						break;
					}
				}
				break;
			}
			case 101:
				if (okPressed) {
					okPressed = false;
					changeState(102);
				} else {
					// Down lowers and up raises the bet by betStep, rounded down to a multiple of
					// it. A bet above the balance, or one leaving less than the minimum, becomes
					// the whole balance; then the minimum and maximum apply. E.g. balance 105,
					// minimum 10, bet 90, one up press: 100 leaves 5, so the bet becomes 105.
					int presses = downPresses - upPresses;
					downPresses = 0;
					upPresses = 0;
					int amount = playerBet[0] - presses * betStep;
					amount -= amount % betStep;
					if (amount > (int) stats[2][0]
							|| (stats[2][0] - amount < minBet[difficulty])) {
						amount = (int) stats[2][0];
						timer = 0;
						betStep = minBet[difficulty];
					}
					if (amount < minBet[difficulty]) {
						amount = minBet[difficulty];
						timer = 0;
						betStep = minBet[difficulty];
					}
					if (amount > maxBet[difficulty]) {
						amount = maxBet[difficulty];
						timer = 0;
						betStep = minBet[difficulty];
					}
					playerBet[0] = amount;
					setLineById(getString(162) + " " + this.formatMoney(playerBet[0]), 162);
					message = getString(140) + " "
							+ this.formatMoney(stats[2][0] - playerBet[0]);
				}
				break;
			case 102:
				if (okPressed) {
					okPressed = false;
					animateDeal = false;
					super.removeCommand(okCommand);
					super.removeCommand(backCommand);
					super.addCommand(altOkCommand);
					super.addCommand(backCommand);
				}
				// One step per call, in this order: move the card in flight, flip the player's
				// newest card, flip the dealer's newest once it has two, then deal player and
				// dealer in turn until both hold two. The dealer's first card is not flipped here,
				// so it stays face down.
				int dealerHandSize = dealerHand.size();
				int pHandSize = playerHands[currentHand].size();
				if (newCard != null)
					moveNewCard();
				else if (pHandSize > 0 && !hasVisibleCard(playerHands[currentHand])) {
					revealLastCard(playerHands[currentHand]);
				} else if (dealerHandSize > 0
						&& !hasVisibleCard(dealerHand)
						&& dealerHandSize >= 2)
					revealLastCard(dealerHand);
				else if (pHandSize < 2 && pHandSize == dealerHandSize)
					dealCard(true);
				else if (dealerHandSize < 2)
					dealCard(false);
				else if (handValue(playerHands[currentHand]) == 21) {
					changeState(107);
				} else if (((int[]) dealerHand.lastElement())[0] % 13 == 0
						&& stats[2][0] >= playerBet[0]/2)
					changeState(103); // Ask insurance menu
				else
					changeState(104); // First action
				break;
			case 103:
				if (okPressed) {
					okPressed = false;
					int id = getSelectedId();
					if (id == 11) {
						changeState(118);
					} else {
						changeState(104);
					}
				}
				break;
			case 104:
				if (okPressed) {
					okPressed = false;
					int id = getSelectedId();
					if (id == 143) {// split
						// The second card moves to hand 1 and takes the first slot's x, since only
						// the current hand is drawn; a matching stake is taken. Splitting aces
						// sets doubleDown so each hand gets only one card.
						playerHands[1] = new Vector();
						int[] card = (int[])playerHands[0].elementAt(1);
						card[1] = boxImg.getWidth()
						+ cardWidth/20;
						playerHands[1].addElement(card);

						playerHands[0].removeElement(card);

						
						playerBet[1] = playerBet[0];
						stats[2][0] -= playerBet[1];
						if(card[0]%13 == 0) doubleDown = true;
						changeState(113);
					} else if (id == 142) { // double
						// The extra stake is taken now and the stake doubles; doubleDown ends the
						// hand after one card.
						stats[2][0] -= playerBet[currentHand];
						playerBet[currentHand] *= 2;

						doubleDown = true;
						changeState(105);
					} else if (id == 145) { // hit
						changeState(105);
					} else if (id == 144) { // stand
						// With a second hand waiting, play moves to it; otherwise the dealer
						// plays.
						if (currentHand < playerHands.length - 1
								&& playerHands[currentHand + 1] != null)
							changeState(114);
						else
							changeState(106);
					}
				}
				break;

			case 105:
				if (okPressed) {
					okPressed = false;
					animateDeal = false;
					super.removeCommand(okCommand);
					super.removeCommand(backCommand);
					super.addCommand(altOkCommand);
					super.addCommand(backCommand);
				}
				if (newCard != null)
					moveNewCard();
				else if (!hasVisibleCard(playerHands[currentHand]))
					revealLastCard(playerHands[currentHand]);
				else if (handValue(playerHands[currentHand]) > 21)
					changeState(108);
				else
				{
					// A doubled hand or a 21 stops drawing: after the last hand the dealer plays,
					// otherwise hand 1 starts. doubleDown carries over to hand 1 only when hand 0
					// began with an ace, as with split aces.
					if (doubleDown || handValue(playerHands[currentHand]) == 21) {
						if (playerHands[1] == null || currentHand + 1 == playerHands.length)
						{
							doubleDown = false;
							changeState(106);
						}
						else
						{
							if(((int[])playerHands[0].firstElement())[0]%13 != 0) doubleDown = false;
							changeState(114);
						}
					} else if (handValue(playerHands[currentHand]) <= 21)
						changeState(104);
				}
				break;
			case 106:
				if (okPressed) {
					okPressed = false;
					animateDeal = false;
					super.removeCommand(okCommand);
					super.removeCommand(backCommand);
					super.addCommand(altOkCommand);
					super.addCommand(backCommand);
				}

				// Flips the hole card, then each new card, and draws while the visible total is
				// under 17; because aces count 11 when they fit, a soft 17 stands.
				if (newCard != null)
					moveNewCard();
				else if (!isFirstCardVisible(dealerHand)) {
					revealFirstCard(dealerHand);
				} else if (!hasVisibleCard(dealerHand))
					revealLastCard(dealerHand);
				else if (handValue(dealerHand) < 17)
					dealCard(false);
				else {
						currentHand = 0;
						if(playerHands[1] == null)
						settleHands();
						else {
							changeState(115);
						}
				}

				break;
			case 107:
			case 108:
				// Bust and 21 screens continue by themselves once frameCount reaches 20, then fall
				// through to the shared OK handling.
				if(frameCount*100 >= 2000) okPressed = true;
			case 109:
			case 110:
			case 111:
			case 112:
			case 113:
			case 114:
			case 115:
			case 116:
			case 117:
				if (okPressed && !backToLastMenu) {
					okPressed = false;
					switch (state) {
					case 107:
					case 108:
							if (currentHand < playerHands.length - 1
									&& playerHands[currentHand + 1] != null)
								changeState(114);
							else
								changeState(106);
						break;
					case 109:
					case 110:
					case 111:
					case 112:
							if (currentHand < playerHands.length - 1
									&& playerHands[currentHand + 1] != null)
								changeState(116);
						else 
							changeState(120);							
						break;
					case 113:
					case 114:
								changeState(105);
								break;
					case 115:
					case 116:							
							settleHands();
						break;
					case 117:
						changeState(pendingState);
						break;
					}
				}
				break;
			case 118: // insurance taken
				// On a dealer blackjack the insurance pays 2:1 and covers the lost stake: bet 100
				// and insurance 50 bring 150 back for a net 0, and playerWin is set to the bet so
				// state 111's deduction leaves it at 0. Otherwise the insurance is lost and play
				// goes on.
				if (!hasVisibleCard(dealerHand)) {
					revealLastCard(dealerHand);
				} else if (!isFirstCardVisible(dealerHand)) {
					revealFirstCard(dealerHand);
				} else if (handValue(dealerHand) == 21) {
					playerWin = playerBet[currentHand];
					stats[2][0] += playerBet[currentHand]+insuranceBet;
					changeState(111);
				} else {
					changeState(104);
				}
				break;
			case 120:
				// Leaves after 20 frames or on OK; checkRoundEnd gets the round's net, and if it
				// keeps this screen the next round opens betting when affordable.
				if((frameCount*100 >= 2000) || (okPressed && !backToLastMenu)) {
					okPressed = false;
					nextScreen = checkRoundEnd(playerWin, noScreen);
					playerWin = 0;
					if (nextScreen == noScreen) {
						if (canAfford(difficulty, stats[2][0]))
							changeState(101);
						else changeState(100);
					}
				}
				break;
			}

		}
		return nextScreen;
	}

	/**
	 * Picks the result state for the current hand. Blackjack needs 21 on two cards with no split.
	 * For example, player 18 against dealer 20 loses, player 20 against dealer 23 wins, and player
	 * 22 against 19 loses.
	 */
	private void settleHands() {
		int pValue = handValue(playerHands[currentHand]);
		int dValue = handValue(dealerHand);

		boolean plrBJ = ((pValue == 21)
				&& ((playerHands[currentHand].size() == 2) 
						&& playerHands[1] == null));
		boolean dlrBJ = ((dValue == 21)
				&& ((dealerHand.size() == 2)));
		boolean plrBust = pValue > 21;
		boolean dlrBust = dValue > 21;

		if (pValue == dValue && !plrBust && !dlrBust && plrBJ && dlrBJ) {
			changeState(112);// push
		} else
		// Player and dealer both busted
		if ((plrBust && dlrBust)
		// Player and dealer both have black jack
				|| (plrBJ && dlrBJ)
				// Neither has black jack and the values are equal
				|| (!plrBJ && !dlrBJ && pValue == dValue)) {
			changeState(112);// push
		}
		// Player has black jack, dealer doesn't
		else if (plrBJ && !dlrBJ) {
			changeState(110);// win blackjack
		}
		// Dealer not bust and player bust or not above the dealer
		else if (!dlrBust && (plrBust || (pValue <= dValue))) {
			changeState(111);// lose
		}
		else
			changeState(109);// win
	}

	/**
	 * Fills the shoe with -1 so shuffleDeck can find free slots, then shuffles and deals from the
	 * start.
	 */
	private void resetDeck(int decks) {
		int size = decks * 52;
		cards = new byte[size];
		for (int i = 0; i < size; i++)
			cards[i] = -1;

		shuffleDeck(decks);
		nextCard = 0;
	}

	/**
	 * Table cards, with any face-down offset stripped by % 100 (405 becomes 5), fill the first
	 * slots, and dealing resumes after them.
	 */
	private void rebuildDeck(int decks) {
		int size = decks * 52;
		cards = new byte[size];
		for (int i = 0; i < size; i++)
			cards[i] = -1;

		// Cards still on the table stay at the front of the deck
		int count = 0;
		for (int i = -1; i < playerHands.length; i++) {
			Enumeration j = null;
			if (i < 0)
				j = dealerHand.elements();
			else if (playerHands[i] != null)
				j = playerHands[i].elements();
			if (j != null)
				while (j.hasMoreElements()) {
					int card = ((int[]) j.nextElement())[0] % 100;
					cards[count++] = (byte) card;
				}
		}

		shuffleDeck(decks);
		nextCard = count;
	}

	/**
	 * Puts each id once per deck into a random free slot. For the first deck, ids already in the
	 * first 52 slots are skipped, which leaves out the table cards rebuildDeck put there.
	 */
	private void shuffleDeck(int decks) {
		int size = decks * 52;
		Random shuffleRand = new Random(rand.nextInt());
		for (int j = 0; j < decks; j++)
			for (int k = 0; k < 52; k++) {
				boolean good = true;
				if (j == 0)
					for (int l = 0; l < 52 && good; l++)
						if (cards[l] == k)
							good = false;

				if (good) {
					int index = -1;
					// Tries five random slots; if all are taken, the first empty slot is used. The
					// negation also keeps the index in range, because draw % size never returns
					// Integer.MIN_VALUE.
					for (int attempt = 0; attempt < 5 && index == -1; attempt++) {
						int draw = shuffleRand.nextInt() ^ rand.nextInt();
						index = (draw % size);
						if (index < 0)
							index *= -1;
						if (cards[index] != -1)
							index = -1;
					}
					if (index == -1) {
						for (int l = 0; l < size && index == -1; l++)
							if (cards[l] == -1)
								index = l;
					}
					cards[index] = (byte) k;
				}
			}

	}

	/**
	 * Starts a face-down card (id + 400) above the screen at 65% of the width; moveNewCard
	 * animates it and adds it to the hand.
	 */
	private void dealCard(boolean toPlayer) {
		newCardToPlayer = toPlayer;
		playSound(sounds[2]);
		// When the shoe is used up, it is built again with the chosen deck count around the cards
		// still on the table.
		if (nextCard == cards.length)
			rebuildDeck(deckCount);

		newCard = new int[3];
		newCard[0] = cards[nextCard++] + 400;
		newCard[1] = width * 65 / 100 - cardWidth / 2;
		newCard[2] = -cardHeight;

		// Each card sits about half a card width past the previous one plus a small randomOffset
		// shift, with vertical jitter except on a hand's first card. Player cards fan right from
		// the value box; dealer cards fan left from the right edge.
		int col = cardWidth * 2 / 4 + (randomOffset(cardWidth / 12) - cardWidth / 24);
		int row = randomOffset(cardHeight / 11);
		if (toPlayer) {
			if (playerHands[currentHand].size() < 1)
				row = 0;
			newCardTargetY = playerY - cardHeight / 2 + row;
			if (playerHands[currentHand].size() > 0)
				newCardTargetX = ((int[]) playerHands[currentHand].lastElement())[1]
						+ col;
			else
				newCardTargetX = boxImg.getWidth()
						+ cardWidth/20;
		} else {
			if (dealerHand.size() < 1)
				row = 0;
			
			newCardTargetY = dealerY - cardHeight / 4 + row;

			if (dealerHand.size() > 0) {
				newCardTargetX = ((int[]) dealerHand.lastElement())[1]
					- col;
			} else
				newCardTargetX = width
						- (boxImg.getWidth() + cardWidth + cardWidth/20);
		}

		// Frames grow with vertical distance, 10 * |targetY - startY| / height, e.g. 200 px on a
		// 320 px screen gives 6; newCardStartY still holds the previous card's drop end here, as
		// moveNewCard sets it later.
		newCardTimer = 0;
		newCardFrames = 10
				* ((newCardTargetY - newCardStartY) * ((newCardTargetY < newCardStartY) ? -1
						: 1)) / height;
	}

	private void moveNewCard() {
		// While animateDeal is false the timer jumps to its end, so the card lands on the next slide
		// step instead of animating.
		if(!animateDeal) newCardTimer = newCardFrames;
		
		// The card first drops in from above the screen, then slides to its target
		if (newCardTimer == 0
				&& newCard[2] < 0) {
			// Each step drops a third of a card height; once the top reaches 0 that point becomes
			// the slide start.
			newCard[2] += cardHeight / 3;
			if (newCard[2] >= 0) {
				newCardStartX = newCard[1];
				newCardStartY = newCard[2];
			}
		} else {
			newCardTimer++;
			// Linear slide: start (100, 0), target (20, 200), 5 frames and step 2 give (68, 80);
			// the last step snaps to the target and moves the card into its hand.
			if (newCardTimer < newCardFrames) {
				newCard[1] = newCardStartX + 
				((newCardTargetX - newCardStartX) * 
						newCardTimer / newCardFrames);
				newCard[2] = newCardStartY
						+ ((newCardTargetY - newCardStartY) * 
								newCardTimer / newCardFrames);
			}
			else {
				newCard[1] = newCardTargetX;
				newCard[2] = newCardTargetY;
				if(newCardToPlayer)playerHands[currentHand].addElement(newCard);
				else dealerHand.addElement(newCard);
				newCard = null;
			}
		}
	}

	/**
	 * One flip step per call: a dealt 405 becomes 305, 205, 105 and shows as 5 on the fourth call,
	 * and paintCard draws the steps as flip frames.
	 */
	private void revealLastCard(Vector v) {
		int[] card = (int[]) v.lastElement();
		if (card[0] >= 100)
			card[0] -= 100;
	}

	private void revealFirstCard(Vector v) {
		int[] card = (int[]) v.firstElement();
		if (card[0] >= 100)
			card[0] -= 100;
	}

	/**
	 * Checks only the newest card, so the Vector must not be empty.
	 */
	private boolean hasVisibleCard(Vector v) {
		int[] card = (int[]) v.lastElement();
		if (card[0] < 100)
			return true;
		else
			return false;
	}

	private boolean isFirstCardVisible(Vector v) {
		int[] card = (int[]) v.firstElement();
		if (card[0] < 100)
			return true;
		else
			return false;
	}

	/**
	 * Rank 0 is an ace, 10 to 12 count 10, and others count rank + 1. Aces start at 11 and drop to
	 * 1 one at a time while the total exceeds 21: ace, ace, 9 gives 31, then 21.
	 */
	private int handValue(Vector v) {
		int value = 0;
		int aces = 0;
		for (Enumeration j = v.elements(); j.hasMoreElements() && value >= 0;) {
			int rawcard = ((int[]) j.nextElement())[0];
			// Face down cards are not counted
			if (rawcard < 100) {
				switch (rawcard %= 13) {
				case 0:
					value += 11;
					aces++;
					break;

				case 10:
				case 11:
				case 12:
					value += 10;
					break;

				default:
					value += rawcard%13+1;
					break;
				}
			}
		}
		while (value > 21 && aces > 0) {
			value -= 10;
			aces--;
		}
		return value;
	}

	/**
	 * Only the current player hand is drawn, so during a split the other hand is hidden.
	 */
	private void paintHands(Graphics g) {
		if (dealerHand != null && playerHands[currentHand] != null) {
		   Enumeration j = dealerHand.elements();
		   while (j.hasMoreElements()) {
			   int[] card = (int[]) j.nextElement();
			   paintCard(g, card, -1, false);
		   }
		   j = playerHands[currentHand].elements();
		   while (j.hasMoreElements()) {
			   int[] card = (int[]) j.nextElement();
			   paintCard(g, card, -1, true);
		   }
		  }

	}

	/**
	 * Clips to one card cell and shifts the sheet so the wanted cell lands there: card 27 is suit
	 * 2, rank 1, drawn at (x - cardWidth, y - 2 * cardHeight). Face-down ids pick a frame of fcImg
	 * by hundreds: 400s use frame 0, 100s frame 3.
	 */
	private void paintCard(Graphics g, int[] card, int x, boolean toPlayer) {
		int val = card[0];
		if (x < 0)
			x = card[1];
		int y = card[2];
		g.setClip(x, y, cardWidth, cardHeight);
		if (val < 100) {
			int suit = val / 13;
			val %= 13;
			g.drawImage(crdImg, x - val * cardWidth, y - suit
					* cardHeight, Graphics.TOP | Graphics.LEFT);
		} else {
			int index = 4 - (val / 100);
			g.drawImage(fcImg, x - index * cardWidth, y,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Returns a value from 0 to 2 * spread that is spread for draw == 0 and moves away from
	 * spread as |draw| passes larger squares. For example, spread 3 and draw 5 gives r = 2,
	 * since 5 > 4, so 3 - 2 = 1. A negative draw gives a value of spread or more. Spread 0 gives
	 * a divisor of 1 and returns 0.
	 */
	private int randomOffset(int spread) {
		int draw = (rand.nextInt() % (spread * spread + 1));
		int offset = 0;
		if(draw > 0) {
			for(int r = spread; offset == 0 && r>0; r--)
				if(draw > r*r) offset = r;
		} else if(draw < 0) {
			for(int r = spread; offset == 0 && r>0; r--)
				if(draw < -(r*r)) offset = -r;
		}
		return spread - offset;
	}
	
	/**
	 * Only the main menu state reports a game menu.
	 */
	protected final boolean hasGameMenu() {
		if (state == 100)
			return true;
		else
			return false;
	}
	
	
}
