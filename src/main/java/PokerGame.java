import java.util.Random;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PokerGame extends GameTable implements CommandListener {
    // -----------------------------------------------------------------------
    // Asset / palette constants
    // -----------------------------------------------------------------------

    /** Background colour used when a level's table image is unavailable. */
    private static final int COL_BG = 0xB531;

    /** Image resource names used by this table. */
    static final String[] IMAGE_NAMES = {
        "sp3", "bg1", "bg2", "bg2", "fc1", "fc2", "fc3", "sut", "num", "crd"
    };

    /** Random source for shuffling. */
    Random rng = new Random(System.currentTimeMillis());

    // -----------------------------------------------------------------------
    // Game-state machine
    // -----------------------------------------------------------------------

    private static final int STATE_IDLE       = 0;  // menu shown
    private static final int STATE_BETTING    = 1;  // player adjusting the bet amount
    private static final int STATE_SLIDE_DEAL = 2;  // drawn like the other in-hand states
    private static final int STATE_SLIDE_BACK = 3;  // discarded cards leave the table
    private static final int STATE_REDEAL     = 4;  // replacement cards fly in
    private static final int STATE_SETTLE     = 5;  // waiting for OK to collect winnings
    private static final int STATE_SELECT     = 21; // dealt cards are flipping over
    private static final int STATE_DRAW       = 22; // toggle which cards to hold

    // -----------------------------------------------------------------------
    // Card model
    // -----------------------------------------------------------------------

    /** Display mode for a card slot. */
    private static final int CARD_MODE_DEAL      = 0; // flying in to its slot
    private static final int CARD_MODE_DISCARD   = 1; // flying off the table
    private static final int CARD_MODE_HELD      = 2; // held (raised) or marked by the evaluation
    private static final int CARD_MODE_HIDDEN    = 3; // not drawn, not moved
    private static final int CARD_MODE_FACE_DOWN = 4; // not drawn, not moved
    private static final int CARD_MODE_FACE_UP   = 5; // resting in its slot

    /**
     * Per-card layout data.  Indices into {@link PokerGame#cards}.
     *
     * <pre>
     * [0] MODE — one of the CARD_MODE_* constants
     * [1] ICON — card index (0–51), plus a multiple of 100 while the card is flipping
     * [2] X    — current screen-space X position
     * [3] Y    — current screen-space Y position
     * [4] TX   — target X the animation is moving towards
     * [5] TY   — target Y the animation is moving towards
     * </pre>
     */
    private int[][] cards = new int[5][6];

    /** Width/height of a single card image in pixels (set in {@link #initTable}). */
    int cardWidth;
    int cardHeight;

    // -----------------------------------------------------------------------
    // Deck
    // -----------------------------------------------------------------------

    /** Shuffled deck — entries are card indices 0–51. */
    private byte[] tableDeck;

    // -----------------------------------------------------------------------
    // Hand evaluation
    // -----------------------------------------------------------------------

    /** Hand rank constants match the evaluateHand() return values. */
    private static final int HAND_NONE            = 0;  // no hand
    private static final int HAND_PAIR            = 2;  // pair of jacks or better
    private static final int HAND_TWO_PAIR        = 3;
    private static final int HAND_THREE_OF_A_KIND = 4;
    private static final int HAND_STRAIGHT        = 5;
    private static final int HAND_FLUSH           = 6;
    private static final int HAND_FULL_HOUSE      = 7;
    private static final int HAND_FOUR_OF_A_KIND  = 8;
    private static final int HAND_STRAIGHT_FLUSH  = 9;
    private static final int HAND_ROYAL_FLUSH     = 10;
    private static final int HAND_LOW_PAIR        = 11; // pair below jacks, pays nothing
    /** Payout for each hand rank, in percent of the stake. */
    private static final int[] HAND_PAYOUTS = {0, 0, 150, 200, 300, 400, 600, 900, 2500, 5000, 25000, 0};

    static final int[] STARTING_CASH = {100, 1000, 1000};

    /**
     * Per-level bet limits.
     * Index layout: {@code [levelIndex][limitType]}; limitType 0 is the
     * minimum bet and 1 the maximum bet.
     */
    private static final int[][] BET_LIMITS = {
        {10, 2000,  10,  50,  100,  500},
        {1000, 50000, 10,  50,  100, 500},
        {1000, 100000, 10,  50,  100, 500}
    };

    // -----------------------------------------------------------------------
    // Assets
    // -----------------------------------------------------------------------

    Image tableImage = null;   // background image for the current level
    Image cardFace;             // card face image
    SpriteSheet flipSprite;         // card flip sprite for the current level
    SpriteSheet rankSprite;        // card rank sprites (13 frames)
    SpriteSheet suitSprite;         // card-suit sprites (4 frames)

    // -----------------------------------------------------------------------
    // Table-state variables (reset in setTable)
    // -----------------------------------------------------------------------

    boolean lastReset = false; // set when the table is left mid-session
    /** Current stake. */
    int currentBet;
    /** Rank of the last evaluated hand. */
    int handRank = -1;
    /** Payout earned this hand (0 if lost). Set by STATE_SETTLE. */
    private int payout = 0;

    // -----------------------------------------------------------------------
    // Interrupted-hand support
    // -----------------------------------------------------------------------

    /** True while a hand interrupted by a reset is waiting to be resumed. */
    private boolean handOnHold;
    /** The state to resume the interrupted hand in. */
    private int restoreState;
    /** Key-repeat counter while adjusting the bet. */
    private int repeatCount;
    /** Current increment amount during rapid bet adjustment. */
    private int betStep;
    /** Upper limit for betStep. */
    private int maxBetStep;

    // -----------------------------------------------------------------------
    // Draw-mode state
    // -----------------------------------------------------------------------

    /** Index of the card the cursor is currently over in STATE_DRAW. */
    int selectedIndex;
    /** Text description of the current hand (shown in hud/status). */
    String handName = "";
    /** Result message shown on the settle screen. */
    private String resultText = "";
    /**
     * Y coordinate that cards rest at in their slots: 25 % of the screen height.
     */
    private final int slideTargetY = super.height * 25 / 100;

    // -----------------------------------------------------------------------

    /** Current game state; -1 while a transition is in progress. */
    private int gameState;

    // Sound resource ids: 0=win, 1=big-win, 2=deal
    private static int[] soundIds;

    // -----------------------------------------------------------------------
    // Betting helper
    // -----------------------------------------------------------------------

    /**
     * Returns true if {@code money} is sufficient to play at {@code level},
     * or if an interrupted hand is waiting to be resumed.
     */
    protected final boolean canBet(int level, long money) {
        if (handOnHold) return true;
        // Only the level minimum is checked; a resumed hand needs no money.
        if (money < BET_LIMITS[level][0]) return false;
        return true;
    }

    /**
     * Returns the level's maximum bet times the three-of-a-kind payout percentage.
     */
    protected final int getMaxPayout() {
        // With the level maximum of 2000 this gives 2000 * 300 / 100 = 6000.
        return BET_LIMITS[super.level][1] * HAND_PAYOUTS[HAND_THREE_OF_A_KIND] / 100;
    }

    /**
     * Initialises the sound-resource array to {@code -1} (unloaded).
     */
    protected final void clearSoundIds() {
        for (int i = 0; i < 3; i++) {
            soundIds[i] = -1;
        }
    }

    /**
     * Loads the three game sound clips (win, big-win, deal),
     * reusing existing IDs if already loaded.
     */
    protected final void loadSounds() {
        soundIds[0] = Sfx.loadSound("win", soundIds[0]);
        soundIds[1] = Sfx.loadSound("winbig", soundIds[1]);
        soundIds[2] = Sfx.loadSound("deal_cards", soundIds[2]);
    }


    // -----------------------------------------------------------------------
    // Lifecycle — key handling, initialisation, state machine, and drawing
    // -----------------------------------------------------------------------

    /**
     * Loads the card images and level assets, and resets the session if
     * starting fresh.
     *
     * @param newGame true if a new game is being launched, false if restoring mid-game
     */
    protected final void initTable(boolean newGame) {
        super.loadImage("sp3");
        cardFace = super.loadImage("crd");
        rankSprite = new SpriteSheet(super.loadImage("num"), 13, 0);
        suitSprite = new SpriteSheet(super.loadImage("sut"), 4, 0);

        cardWidth = cardFace.getWidth();
        cardHeight = cardFace.getHeight();

        // Only a new game resets the deck and resume state; a returning player with lastReset set
        // keeps the interrupted hand.
        if (!newGame && !lastReset) {
            System.out.println("NO RESET " + newGame + " " + lastReset);
        } else {
            System.out.println("RESET " + newGame + " " + lastReset);
            if (newGame) {
                handOnHold = false;
                lastReset = false;
                resetDeck();
            }
        }

        setGameState(STATE_IDLE);
        setTable(super.level, newGame);

        super.resetRequested = false;
        super.okPressed = false;
    }

    private void setTable(int level, boolean newGame) {
        flipSprite = new SpriteSheet(super.loadImage("fc" + (level + 1)), 4, 0);
        tableImage = super.loadImage("bg" + (level + 1));

        if (newGame) {
            currentBet = BET_LIMITS[super.level][0];
            System.out.println("setCasino SET MIN " + currentBet + " PLAYER " + super.balances[2][0]);
            handOnHold = false;

            for (int i = 0; i < 5; i++) {
                // Card hidden above the screen
                cards[i] = new int[]{CARD_MODE_HIDDEN, 0, i * 10, -200, 0, 0};
            }
        } else {
            System.out.println("setCasino MIN AT " + currentBet + " PLAYER " + super.balances[2][0]);
            // A kept bet is pulled up to this level's minimum, then down to the balance unless a
            // hand is being resumed.
            if (currentBet < BET_LIMITS[super.level][0]) {
                currentBet = BET_LIMITS[super.level][0];
            }
            if (currentBet > super.balances[2][0] && !handOnHold) {
                currentBet = (int) super.balances[2][0];
            }
        }

        loadSounds();

        super.resetRequested = false;
        super.okPressed = false;
    }

    /**
     * Removes frame-level commands and optionally releases all images.
     *
     * @param dispose true to drop the image references, false to keep them in memory
     */
    protected final void releaseImages(boolean dispose) {
        removeCommand(super.cmdDeal);
        removeCommand(super.cmdHold);
        removeCommand(super.cmdDraw);
        removeCommand(super.cmdExit);

        if (dispose) {
            tableImage = null;
            flipSprite = null;
            cardFace = null;
            rankSprite = null;
            suitSprite = null;
        }
    }

    // -----------------------------------------------------------------------
    // Constructor
    // -----------------------------------------------------------------------

    public PokerGame(Gamelet gamelet) {
        super(gamelet);
        super.listener = this;

        soundIds = new int[3];
        clearSoundIds();
    }

    /**
     * Handles input from the player including bet adjustment and draw-phase card toggling.
     *
     * @param keyCode the key code from the user
     */
    public final void keyPressed(int keyCode) {
        if (gameState == STATE_BETTING) {
            // Key-repeat acceleration: every 5th repeat doubles the step,
            // capped at maxBetStep.
            if (super.keyHeldTicks > 0) {
                // keyHeldTicks above zero means a repeat of a held key; a fresh press resets the
                // step to the level minimum.
                repeatCount++;
            } else {
                repeatCount = 0;
                betStep = BET_LIMITS[super.level][0];
            }
            // Repeat count 0 also matches, so the first press doubles the step; a minimum of 10
            // gives a first step of 20, then 40 after 5 repeats.
            if (repeatCount % 5 == 0) {
                betStep = betStep + betStep;
            }
            if (betStep > maxBetStep) {
                betStep = maxBetStep;
            }
        } else {
            repeatCount = 0;
        }

        super.keyPressed(keyCode);

        // STATE_DRAW key bindings:
        //   FIRE (-5) / '5' → toggle hold on selected card
        //   LEFT → previous card
        //   RIGHT → next card
        if (gameState == STATE_DRAW) {
            if (keyCode == -5 || keyCode == '5') {
                toggleCardHold(selectedIndex);
            } else {
                int dir = keyToAction(keyCode);
                if (dir == LEFT) {
                    // Cursor moves wrap around the hand, so left from card 0 goes to card 4.
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex += cards.length;
                    }
                } else if (dir == RIGHT) {
                    selectedIndex++;
                    if (selectedIndex >= cards.length) {
                        selectedIndex -= cards.length;
                    }
                }
            }
        }
    }

    /** {@inheritDoc} */
    public final void keyReleased(int keyCode) {
        super.keyReleased(keyCode);
    }

    /**
     * Returns true only during the idle state.
     */
    protected final boolean isIdle() {
        if (gameState == STATE_IDLE) {
            return true;
        }
        return false;
    }

    /**
     * Returns true for fire (-5) or '5', except while cards are being
     * selected, where those keys toggle a card's hold instead.
     */
    protected final boolean isActionKey(int keyCode) {
        if (keyCode != -5 && keyCode != '5') {
            return false;
        }
        if (gameState == STATE_DRAW) {
            return false;
        }
        return true;
    }

    /**
     * Transitions to a new game state, running any required entry/exit cleanup.
     *
     * @param newState the target state (one of {@code STATE_IDLE}, {@code STATE_BETTING}, etc.)
     */
    private void setGameState(int newState) {
        System.out.println("setGameState MIN AT " + currentBet + " PLAYER " + super.balances[2][0]);
        
        Sfx.stopAll();
        
        int old;
        // gameState is read and set to -1 under the lock so code checking the state during the
        // transition sees no real state.
        synchronized (this) {
            old = gameState;
            gameState = -1; // transient state while transitioning
        }
        if (old == STATE_IDLE) {
            super.endIntro();
        }
        System.gc();

        super.betUps = 0;
        super.betDowns = 0;
        super.resetRequested = false;
        super.okPressed = false;
        super.tick = 0;

        removeCommand(super.cmdDeal);
        removeCommand(super.cmdHold);
        removeCommand(super.cmdDraw);
        removeCommand(super.cmdExit);

        // Guard: can't bet if broke or below the level minimum
        if (newState == STATE_BETTING) {
            // A non-positive balance or one below the level minimum forces the idle menu instead
            // of betting, unless an interrupted hand is waiting, which canBet allows.
            if (super.balances[2][0] <= 0L) {
                newState = STATE_IDLE;
            }
            if (canBet(super.level, super.balances[2][0]) == false) {
                newState = STATE_IDLE;
            }
        }

        switch (newState) {
            case STATE_IDLE:
                addCommand(super.cmdDeal);
                addCommand(super.cmdExit);
                this.setLayer(LAYER_TABLE, -1);

                super.statusText = formatMoney(super.balances[2][0]);
                showMessage(super.statusText, null, -5931856, -1);

                // Rebuild menu buttons
                if (canBet(super.level, super.balances[2][0])) {
                    addButton(getText(139), 9);
                }
                addButton(getText(91), 2);
                addButton(getPlayLabel(), 4);
                addButton(getText(99), 3);
                addButton(getText(95), 1);
                addButton(getText(119), 5);
                addButton(getText(15), 6);
                addButton(getText(94), 7);
                layoutButtons();
                break;

            case STATE_BETTING:
                addCommand(super.cmdDeal);
                addCommand(super.cmdHold);

                super.statusText = getText(139);

                // When resuming an interrupted hand the existing cards are kept and no new deck is
                // dealt.
                if (!handOnHold) {
                    // Shuffle and deal the first 5 cards of the deck.
                    playSound(soundIds[2]);
                    resetDeck();

                    for (int i = 0; i < 5; i++) {
                        cards[i] = new int[]{CARD_MODE_HIDDEN, tableDeck[i], i * 10, -200, 0, 0};
                    }
                    // Offset the icons so the cards show the flip animation
                    // until STATE_SELECT counts them down.
                    for (int i = 0; i < cards.length; i++) {
                        // Adding frameCount * 100 makes each icon 100 or more, so paintCard shows
                        // the flip sprite; STATE_SELECT takes off 100 per tick until the real card
                        // index is left.
                        cards[i][1] = cards[i][1] + flipSprite.frameCount * 100;
                    }
                    // Fly each card in to its hand slot
                    for (int i = 0; i < 5; i++) {
                        setCardTarget(i, i, CARD_MODE_DEAL);
                    }
                }

                repeatCount = 0;
                betStep = BET_LIMITS[super.level][0];
                // The accelerated bet step is capped at 50 times the level minimum; for example a
                // minimum of 10 allows steps up to 500.
                maxBetStep = betStep * 50;
                break;

            case STATE_SLIDE_BACK:
                // Status: discard text followed by the number of discarded cards
                int discardCount = 0;
                for (int i = 0; i < 5; i++) {
                    if (cards[i][0] != CARD_MODE_HELD) {
                        discardCount++;
                    }
                }
                super.statusText = getText(150) + " " + Integer.toString(discardCount);

                addCommand(super.cmdDraw);
                addCommand(super.cmdHold);

                // Fly each non-held card off the bottom-left of the screen
                for (int i = 0; i < 5; i++) {
                    if (cards[i][0] != CARD_MODE_HELD) {
                        setCardTarget(i, i, CARD_MODE_DISCARD);
                    }
                }
                break;

            case STATE_REDEAL:
                addCommand(super.cmdDraw);
                addCommand(super.cmdHold);
                playSound(soundIds[2]);

                discardCount = 0;
                for (int i = 0; i < 5; i++) {
                    if (cards[i][0] != CARD_MODE_HELD) {
                        discardCount++;
                    }
                }
                super.statusText = getText(149) + " " + Integer.toString(discardCount);

                // Replace discarded cards from the deck; return held cards to their slots
                for (int i = 0; i < 5; i++) {
                    if (cards[i][0] != CARD_MODE_HELD) {
                        // On a resumed hand, discarded cards keep their faces rather than drawing
                        // new ones.
                        if (!handOnHold) {
                            // Replacement cards come from deck slots 5 to 9, one per hand
                            // position, so each discarded position always draws the same deck
                            // slot.
                            cards[i] = new int[]{CARD_MODE_HIDDEN, tableDeck[i + 5], i * 10, -200, 0, 0};
                        }
                        setCardTarget(i, i, CARD_MODE_DEAL);
                    } else {
                        restoreCard(i);
                    }
                }
                break;

            case STATE_SETTLE:
                addCommand(super.cmdDeal);
                addCommand(super.cmdExit);

                // Reveal all cards face-up
                for (int i = 0; i < 5; i++) {
                    cards[i][0] = CARD_MODE_FACE_UP;
                }

                // Evaluate hand and compute payout
                handRank = evaluateHand();
                // Payout is a percentage of the stake with integer division; for example a bet of
                // 10 on two pair pays 10 * 200 / 100 = 20, and any fraction is dropped.
                payout = currentBet * HAND_PAYOUTS[handRank] / 100;

                // Credit winnings (the bet was deducted when the hand was dealt); a resumed hand
                // was credited when it first settled.
                if (!handOnHold) {
                    super.balances[2][0] += payout;
                }

                int sound = 0;
                // HAND_LOW_PAIR (11) falls to the default branch and is shown as no hand.
                switch (handRank) {
                    case HAND_NONE:
                    default:
                        handName = getText(145);
                        sound = -1;
                        break;
                    case HAND_PAIR:
                        handName = getText(146);
                        break;
                    case HAND_TWO_PAIR:
                        handName = getText(158);
                        break;
                    case HAND_THREE_OF_A_KIND:
                        handName = getText(160);
                        break;
                    case HAND_STRAIGHT:
                        handName = getText(162);
                        break;
                    case HAND_FLUSH:
                        handName = getText(164);
                        break;
                    case HAND_FULL_HOUSE:
                        handName = getText(166);
                        break;
                    case HAND_FOUR_OF_A_KIND:
                        handName = getText(168);
                        sound = 1;
                        break;
                    case HAND_ROYAL_FLUSH:
                        handName = getText(172);
                        sound = 1;
                        break;
                    case HAND_STRAIGHT_FLUSH:
                        handName = getText(170);
                        sound = 1;
                        break;
                }

                // A zero payout shows the lost stake; otherwise the gross payout is shown, not the
                // net gain.
                if (payout <= 0) {
                    resultText = getText(145) + " " + formatMoney(currentBet);
                } else {
                    resultText = getText(144) + " " + formatMoney(payout);
                }

                super.statusText = handName;

                if (sound != -1) {
                    playSound(soundIds[sound]);
                }
                break;

            case STATE_SELECT:
                addCommand(super.cmdDraw);
                addCommand(super.cmdHold);
                super.statusText = getText(141);
                break;

            case STATE_DRAW:
                addCommand(super.cmdDeal);
                addCommand(super.cmdHold);
                super.statusText = getText(141);
                break;
        }

        // The final state is published only after commands, status and cards are set for it.
        synchronized (this) {
            gameState = newState;
        }
    }

    /**
     * Paints the casino table background, active card positions, and game-state overlays.
     *
     * @param g the graphics context to draw on
     */
    protected final void paintTable(Graphics g) {
        g.setClip(0, 0, super.width, super.height);
        g.setColor(0x000000);
        g.fillRect(0, 0, super.width, super.height);
        drawBackground(g);
        drawFrame(g, false, true, false);

        if (gameState != STATE_IDLE) {
            for (int i = 0; i < cards.length; i++) {
                boolean selected = false;
                if (gameState == STATE_DRAW && i == selectedIndex) {
                    selected = true;
                }
                if (paintCard(g, cards[i], selected)) {
                    // paintCard always returns false, so this branch never runs.
                    selectedIndex = i;
                    toggleCardHold(selectedIndex);
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // Card-drawing routines
    // -----------------------------------------------------------------------

    /**
     * Draws a single card at its current {@code (x, y)} position.
     *
     * Layers:
     * <ol>
     *   <li>Card face image.</li>
     *   <li>Suit sprite centred horizontally and vertically.</li>
     *   <li>Rank sprites in the top-left and bottom-right corners.</li>
     *   <li>Pulsing border for the {@link #STATE_DRAW} selected card.</li>
     * </ol>
     *
     * Cards whose icon is 100 or more show a frame of the flip sprite instead.
     * Always returns {@code false}.
     */
    private boolean paintCard(Graphics g, int[] card, boolean selected) {
        // Face-down and hidden cards are not drawn
        if (card[0] == CARD_MODE_FACE_DOWN || card[0] == CARD_MODE_HIDDEN) return false;

        int icon = card[1];
        int x = card[2], y = card[3];

        g.setClip(x, y, cardWidth, cardHeight);

        // Icons of 100 or more are mid-flip and draw a sprite frame instead of the face.
        if (icon < 100) {
            // Off-screen cull — don't bother drawing invisible cards
            if (x + cardWidth < 0 || x > super.width) return false;
            if (y + cardHeight < 0 || y > super.height) return false;

            int suit = icon / 13;
            int num = icon % 13;

            // 1. Card background
            g.drawImage(cardFace, x, y, Graphics.TOP | Graphics.LEFT);

            // 2. Suit icon — centred over the card
            int suitX = (cardWidth - suitSprite.frameWidth) / 2;
            int suitY = (cardHeight - suitSprite.frameHeight) / 2;
            suitSprite.draw(g, x + suitX, y + suitY, suit, 0);

            // 3. Rank sprites — top-left and bottom-right corners
            int digW = rankSprite.frameWidth, digH = rankSprite.frameHeight;
            // The corner inset centres the rank sprite in the space above the suit, plus one
            // pixel.
            int inset = (suitY - digH) / 2 + 1; // inset from card edge

            g.setClip(x + inset, y + inset, digW, digH);
            rankSprite.draw(g, x + inset, y + inset, num, 0);

            int rightX = cardWidth - inset - digW;
            int bottomY = cardHeight - inset - digH;
            g.setClip(x + rightX, y + bottomY, digW, digH);
            rankSprite.draw(g, x + rightX, y + bottomY, num, 0);

            g.setClip(0, 0, super.width, super.height);

            // 4. Pulsing border for the currently-selected card in DRAW mode
            if (selected) {
                // The tick is scaled into 0 to 511, then mirrored above 255 to a triangle wave, so
                // the border brightens and dims; for example tick 3 gives 288, mirrored to 223,
                // brightness 170.
                int c = super.tick * 96 & 511;
                if (c > 255) c = 511 - c;
                int v = c * 196 / 256;           // brightness 0–196
                // Equal red and green with no blue make yellow; full alpha is set as well.
                g.setColor(0xFF000000 | (v << 16) | (v << 8)); // yellow
                g.drawRect(x, y, cardWidth - 1, cardHeight - 1);
                g.drawRect(x + 1, y + 1, cardWidth - 3, cardHeight - 3);
            }
        } else {
            // Flip animation: the frame advances as the icon counts down by 100s
            int framesRemaining = flipSprite.frameCount - icon / 100;
            if (framesRemaining > flipSprite.frameCount) {
                framesRemaining = flipSprite.frameCount;
            } else if (framesRemaining < 0) {
                framesRemaining = 0;
            }
            flipSprite.draw(g, x, y, framesRemaining, 0);
            g.setClip(0, 0, super.width, super.height);
        }

        return false;
    }

    // -----------------------------------------------------------------------
    // Deck helpers
    // -----------------------------------------------------------------------

    /**
     * Marks all deck slots as unset (−1), then shuffles.
     */
    private final void resetDeck() {
        tableDeck = new byte[52];
        for (int i = 0; i < 52; i++) {
            tableDeck[i] = -1;
        }
        shuffleDeck();
    }

    protected final boolean canRepaint() {
        return true;
    }

    /**
     * Sets a card's mode and, for moving modes, its animation targets:
     * <ul>
     *   <li>{@link #CARD_MODE_DEAL} — starts off the top-right of the screen and flies to its slot</li>
     *   <li>{@link #CARD_MODE_DISCARD} — flies from where it is to off the bottom-left</li>
     * </ul>
     *
     * @param cardIdx Which element of {@link #cards} to animate.
     * @param slot    Logical hand position (0–4) used to centre the spread.
     * @param mode    New card mode for the card.
     */
    private void setCardTarget(int cardIdx, int slot, int mode) {
        int w = cardWidth;
        int spread = w * slot;

        // Centre the 5-card spread horizontally.
        int startX = (super.width - 5 * w) / 2;

        cards[cardIdx][0] = mode;

        // Dealt cards always restart beyond the right edge and above the screen, wherever they
        // were before.
        if (mode == CARD_MODE_DEAL) {
            // Current position: beyond the right edge, above the screen
            cards[cardIdx][2] = super.width / 2 + super.width; // x
            cards[cardIdx][3] = -super.height;                   // y
            // Target: final slot position, slideTargetY
            cards[cardIdx][4] = startX + spread;
            // Held cards are raised 10 pixels above this row and lowered ones 10 below.
            cards[cardIdx][5] = slideTargetY;
        } else if (mode == CARD_MODE_DISCARD) {
            // Target: off the bottom-left of the screen
            cards[cardIdx][4] = -super.width / 4;
            cards[cardIdx][5] = super.height / 4 + super.height;
        }
    }

    /**
     * Moves a card half the remaining distance toward its animation target,
     * at least one pixel per axis.
     *
     * @param idx Index of the card in {@link #cards} to advance.
     */
    private void moveCard(int idx) {
        int[] c = cards[idx];
        // Each tick halves the remaining distance; a delta of 1 is raised to 2 so the step is 1
        // and the card still reaches the target exactly.
        int dx = c[4] - c[2];
        int dy = c[5] - c[3];

        // Keep small deltas at 2 so the halved step is at least 1px
        if (dx < 2 && dx > 0) dx = 2;
        if (dx > -2 && dx < 0) dx = -2;
        if (dy < 2 && dy > 0) dy = 2;
        if (dy > -2 && dy < 0) dy = -2;

        cards[idx][2] += dx / 2;
        cards[idx][3] += dy / 2;
    }

    /**
     * Toggles the held state of a card: raises it when not held,
     * returns it to its slot when held.
     */
    private void toggleCardHold(int idx) {
        if (cards[idx][0] != CARD_MODE_HELD) {
            raiseCard(idx);
        } else {
            restoreCard(idx);
        }
    }

    /** Marks a card held and lifts it 10px above the hand row. */
    private final void raiseCard(int idx) {
        cards[idx][0] = CARD_MODE_HELD;
        cards[idx][5] = slideTargetY - 10;
    }

    /** Marks a card held and drops it 10px below the hand row. */
    private final void lowerCard(int idx) {
        cards[idx][0] = CARD_MODE_HELD;
        cards[idx][5] = slideTargetY + 10;
    }

    /** Returns a card to its normal slideTargetY resting position (face-up). */
    private final void restoreCard(int idx) {
        cards[idx][0] = CARD_MODE_FACE_UP;
        cards[idx][5] = slideTargetY;
    }

    // -----------------------------------------------------------------------
    // Tick update — state machine
    // -----------------------------------------------------------------------

    /**
     * Advances animation positions and transitions game state on player input.
     *
     * @param state the caller's current screen code
     * @return the screen code to switch to, or {@code state} to stay on the table
     */
    protected final int update(int state) {
        int returnState = state;

        for (int i = 0; i < cards.length; i++) {
            // Face-down and hidden cards do not move
            if (cards[i][0] == CARD_MODE_FACE_DOWN || cards[i][0] == CARD_MODE_HIDDEN) continue;

            moveCard(i);

            // Once a card has reached its target, advance the state machine
            if (cards[i][2] == cards[i][4] && cards[i][3] == cards[i][5]) {
                if (cards[i][0] == CARD_MODE_DEAL) {
                    // Card arrived — mark it face-up/settled
                    cards[i][0] = CARD_MODE_FACE_UP;
                    // The first redealt card to arrive ends the redeal and settles the hand, even
                    // if others are still moving.
                    if (gameState == STATE_REDEAL) {
                        setGameState(STATE_SETTLE);
                    }
                } else if (cards[i][0] == CARD_MODE_DISCARD) {
                    // Likewise the first discarded card to leave the table starts the redeal.
                    if (gameState == STATE_SLIDE_BACK) {
                        setGameState(STATE_REDEAL);
                    }
                }
            }
        }

        // A reset request returns to the idle menu
        if (super.resetRequested && gameState != STATE_IDLE) {
            super.resetRequested = false;

            // A reset during betting keeps nothing to resume; any other state is saved so option 9
            // can return to it.
            if (gameState != STATE_BETTING) {
                // Remember the hand in progress so it can be resumed
                handOnHold = true;
                restoreState = gameState;
            }

            setGameState(STATE_IDLE);
            // lastReset is set after the state change, telling initTable a session was
            // interrupted.
            lastReset = true;
        } else {
            switch (gameState) {
                case STATE_IDLE:
                    if (super.okPressed == true) {
                        super.okPressed = false;

                        switch (pickAction()) {
                            case 1:
                                returnState = 20;
                                lastReset = true;
                                break;
                            case 2:
                                returnState = 37;
                                lastReset = true;
                                break;
                            case 3:
                                returnState = 36;
                                break;
                            case 4:
                                returnState = 7;
                                break;
                            case 5:
                                returnState = 15;
                                break;
                            case 6:
                                returnState = 33;
                                break;
                            case 7:
                                returnState = 34;
                                lastReset = true;
                                break;
                            case 9:
                                if (handOnHold) {
                                    // Resume the interrupted hand
                                    setGameState(restoreState);
                                    handOnHold = false;
                                    super.resetRequested = false;
                                    super.okPressed = false;
                                } else {
                                    setGameState(STATE_BETTING);
                                }
                                break;
                        }
                    }
                    break;

                case STATE_BETTING:
                    // Deal is ignored until the first card has landed face-up; okPressed is
                    // cleared meanwhile so an early press is not queued.
                    if (cards[0][0] == CARD_MODE_FACE_UP) {
                        addCommand(super.cmdDeal); //show command
                    } else {
                        super.okPressed = false;
                    }

                    if (super.okPressed == true) { // Deal pressed
                        super.okPressed = false;

                        // Deduct the bet
                        super.balances[2][0] -= currentBet;

                        // Only transition if cards are already on the table
                        if (cards[0][0] == CARD_MODE_FACE_UP) {
                            selectedIndex = 0;
                            setGameState(STATE_SELECT);
                        }
                    } else {
                        int adjustment = super.betUps - super.betDowns;
                        super.betUps = 0;
                        super.betDowns = 0;

                        // Apply increment
                        int newBet = currentBet + adjustment * betStep;

                        // Snap to lower nominal (round to betStep)
                        newBet = newBet - newBet % betStep;

                        System.out.println("BET " + adjustment + " : " + currentBet + " " + newBet);

                        // Cap at player's cash
                        if (newBet > (int) super.balances[2][0] ||
                            super.balances[2][0] - newBet < BET_LIMITS[super.level][0]) {
                            newBet = (int) super.balances[2][0];
                            repeatCount = 0;
                            betStep = BET_LIMITS[super.level][0];
                            System.out.println("BET > CASH " + currentBet + " " + newBet);
                        }

                        // Cap at level minimum
                        if (newBet < BET_LIMITS[super.level][0]) {
                            newBet = BET_LIMITS[super.level][0];
                            repeatCount = 0;
                            betStep = BET_LIMITS[super.level][0];
                            System.out.println("BET < MIN " + currentBet + " " + newBet);
                        }

                        // Cap at level maximum
                        if (newBet > BET_LIMITS[super.level][1]) {
                            newBet = BET_LIMITS[super.level][1];
                            repeatCount = 0;
                            betStep = BET_LIMITS[super.level][0];
                            System.out.println("BET > MAX " + currentBet + " " + newBet);
                        }

                        currentBet = newBet;
                    }
                    break;

                case STATE_SETTLE:
                    if (super.okPressed == true) {
                        // OK to collect
                        returnState = settle(payout, returnState);
                        super.okPressed = false;

                        // Send the cards that are not held off the table
                        for (int i = 0; i < 5; i++) {
                            if (cards[i][0] != CARD_MODE_HELD) {
                                setCardTarget(i, i, CARD_MODE_DISCARD);
                            }
                        }

                        // settle returning the same screen code means the player stays at the
                        // table.
                        if (returnState == state) {
                            // Staying on the table: start the next bet, or go idle if broke
                            if (canBet(super.level, super.balances[2][0])) {
                                setGameState(STATE_BETTING);
                            } else {
                                setGameState(STATE_IDLE);
                            }
                        }
                    }
                    break;

                case STATE_SELECT:
                    boolean allFlipped = true;
                    for (int i = 0; i < cards.length; i++) {
                        // Every flipping card counts down together, one flip frame per tick; the
                        // draw phase starts once all icons are below 100.
                        if (cards[i][1] >= 100) {
                            cards[i][1] -= 100; // advance the flip animation
                            allFlipped = false;
                        }
                    }

                    if (allFlipped) {
                        setGameState(STATE_DRAW);
                    }
                    break;

                case STATE_DRAW:
                    if (super.okPressed == true) {
                        System.out.println("m_bOKClicked " + super.okPressed);
                        super.okPressed = false;

                        boolean allHeld = true;
                        for (int i = 0; i < 5; i++) {
                            if (cards[i][0] != CARD_MODE_HELD) {
                                allHeld = false;
                                break; // at least one card is discarded
                            }
                        }

                        // If all five cards are held, the redraw is skipped and the held marks are
                        // cleared before settling.
                        if (allHeld) {
                            // player held all cards (pat hand) — skip the redraw
                            for (int i = 0; i < 5; i++) {
                                restoreCard(i);
                            }
                            setGameState(STATE_SETTLE);
                        } else {
                            // discard the cards that are not held
                            setGameState(STATE_SLIDE_BACK);
                        }
                    }
                    break;

                case STATE_SLIDE_DEAL:
                    break;

                case STATE_REDEAL:
                    break;
            }
        }

        return returnState;
    }

    // -----------------------------------------------------------------------
    // Deck shuffling
    // -----------------------------------------------------------------------

    /**
     * Populates {@link #tableDeck} with a random permutation of 0–51.
     *
     * For each card value v (0–51) not yet in the deck, up to 5 random
     * slots (XOR of two RNG values, made non-negative) are tried; a linear
     * scan for the first free slot is the fallback.
     */
    private void shuffleDeck() {
        // A second generator seeded from the first is XORed with it for every slot pick.
        Random rng1 = new Random(rng.nextInt());

        // A card value already present is skipped, which only matters if tableDeck was not fully
        // reset to -1 beforehand.
        for (int cardValue = 0; cardValue < 52; cardValue++) {
            // Skip if this card value is already in the deck
            boolean needsPlacement = true;
            for (int slot = 0; slot < 52 && needsPlacement; slot++) {
                if (tableDeck[slot] == cardValue) {
                    needsPlacement = false;
                }
            }
            if (!needsPlacement) continue;

            int targetSlot = -1;

            // Up to 5 random attempts to find an empty slot
            for (int attempt = 0; attempt < 5 && targetSlot == -1; attempt++) {
                // The XOR of two generators can be negative, so the remainder lies in -51..51; the
                // next line folds it into 0..51, so slot 0 is reached only from a zero remainder.
                int randomIndex = (rng1.nextInt() ^ rng.nextInt()) % 52;
                if (randomIndex < 0) randomIndex *= -1;
                if (tableDeck[randomIndex] == -1) {
                    targetSlot = randomIndex;
                }
            }

            // Fallback — linear scan if all random attempts were taken
            if (targetSlot == -1) {
                // After five missed random tries the first free slot is taken, so late card values
                // tend to land in low slots; a free slot always exists because 52 values fill 52
                // slots.
                for (int slot = 0; slot < 52 && targetSlot == -1; slot++) {
                    if (tableDeck[slot] == -1) targetSlot = slot;
                }
            }

            tableDeck[targetSlot] = (byte) cardValue;
        }
    }

    // -----------------------------------------------------------------------
    // HUD and background
    // -----------------------------------------------------------------------

    /**
     * Draws the wallet balance panel near the bottom of the screen, and a status panel above it.
     *
     * @param g          the graphics context to draw on
     * @param statusText the message for the status panel
     */
    public final void drawStatus(Graphics g, String statusText) {
        int centerX = super.width / 2;
        // The wallet panel sits two line heights above the footer, and the status panel 2.75 line
        // heights above that.
        int bottom = super.height - getFooterHeight() - getLineHeight() * 200 / 100;
        int panelWidth;
        String walletText = getText(101) + " ";

        // While betting, the wallet shows the balance minus the pending bet, since the bet is only
        // deducted on Deal.
        if (gameState == STATE_BETTING) {
            walletText = walletText + formatMoney(super.balances[2][0] - currentBet);
        } else {
            walletText = walletText + formatMoney(super.balances[2][0]);
        }

        panelWidth = FONT.stringWidth(walletText);
        drawPanel(g, centerX - panelWidth / 2, bottom, panelWidth, getLineHeight(),
                gameState == STATE_BETTING,
                gameState == STATE_BETTING);
        g.setColor(COL_TEXT);
        g.drawString(walletText, centerX - panelWidth / 2, bottom - 1, Graphics.TOP | Graphics.LEFT);

        int statusY = bottom - getLineHeight() * 275 / 100;
        panelWidth = FONT.stringWidth(statusText);
        drawPanel(g, centerX - panelWidth / 2, statusY, panelWidth, getLineHeight(), false, false);
        g.setColor(COL_TEXT);
        g.drawString(statusText, centerX - panelWidth / 2, statusY - 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the casino table background image (or a fill-color fallback if null).
     *
     * @param g the graphics context to draw on
     */
    public final void drawBackground(Graphics g) {
        if (tableImage != null) {
            g.drawImage(tableImage, 0, 0, 0);
        } else {
            g.setColor(COL_BG);
            g.fillRect(0, 0, super.width, super.height);
        }

        switch (gameState) {
            case STATE_IDLE:
                // When the player cannot afford the level, the status alternates with a warning
                // text, 3 ticks out of every 7.
                if (canBet(super.level, super.balances[2][0]) == false && (super.tick % 7) > 3) {
                    super.statusText = getText(95);
                } else {
                    super.statusText = formatMoney(super.balances[2][0]);
                }

                setStatus(super.statusText);
                drawHud(g, true);
                break;

            case STATE_BETTING:
            case STATE_SLIDE_DEAL:
            case STATE_SLIDE_BACK:
            case STATE_REDEAL:
            case STATE_SELECT:
            case STATE_DRAW:
                drawHud(g, true);
                drawStatus(g, getText(140) + ": " + formatMoney(currentBet));
                break;

            case STATE_SETTLE:
                drawHud(g, true);
                drawStatus(g, resultText);
                break;

            default:
                drawHud(g, true);
                String infoTxt = getText(143) + ": " + formatMoney(currentBet);
                int infoWidth = FONT.stringWidth(infoTxt);
                int infoX = super.width / 2 - infoWidth / 2;
                drawPanel(g, infoX, 0, infoWidth, getLineHeight(), false, false);
                g.setColor(COL_TEXT);
                g.drawString(infoTxt, infoX, -1, Graphics.TOP | Graphics.LEFT);
                break;
        }

        g.setClip(0, 0, super.width, super.height);
    }

    /**
     * Returns an index array that, when used to look up {@code rank[result[i]]},
     * traverses {@code rank} from lowest to highest value.  The caller's
     * {@code rank} array is not modified.
     */
    private int[] sortIndices(int[] rank) {
        int[] result = new int[rank.length];
        for (int i = 0; i < result.length; i++) result[i] = i;

        for (int pass = 0; pass < result.length; pass++) {
            for (int i = 0; i < result.length - (pass + 1); i++) {
                // Bubble sort over indices; the strict comparison keeps equal ranks in their
                // original order.
                if (rank[result[i + 1]] < rank[result[i]]) {
                    int tmp = result[i];
                    result[i] = result[i + 1];
                    result[i + 1] = tmp;
                }
            }
        }
        return result;
    }

    /**
     * Returns the effective poker rank for a card value (1–13).
     * When {@code aceHigh} is {@code true}, the Ace's rank is 14 so it sorts
     * above King.
     */
    private int rankValue(int cardNumeric, boolean aceHigh) {
        // Only Ace (1) changes, becoming 14 when ace-high.
        return (aceHigh && cardNumeric == 1) ? 14 : cardNumeric;
    }

    /**
     * Evaluates the five cards of the hand and returns a hand-rank constant,
     * marking the cards that make up the hand.
     *
     * <p>Algorithm:
     * <ol>
     *   <li>Sort the cards by number (1–13, Ace low) and check they are
     *       consecutive; Ace followed by 10 also counts.</li>
     *   <li>Count cards per number and per suit; tally pair/trips/quad combos.
     *       A single pair below jacks (other than aces) pays nothing.</li>
     *   <li>Five cards of one suit give a flush, straight flush or royal flush.</li>
     *   <li>Mark the winning cards: raised cards belong to the hand,
     *       lowered ones do not.</li>
     * </ol>
     *
     * @return One of the {@code HAND_*} rank constants.
     */
    private int evaluateHand() {
        // Card modes are changed as a side effect: raised cards belong to the winning hand,
        // lowered ones do not.
        int handRank = HAND_NONE;
        int pairNumber = 0;   // number of the single pair found
        boolean hasPair = false;

        int[] pairCount = new int[13];
        int[] suitCount = new int[4];
        int[] cardNumbers = new int[5];
        int[] numbersByCount = null;    // card numbers (0-based) sorted by count
        boolean isStraight = true;
        int cardNumber = 0;
        int suitIndex = 0;
        int topSuit = 0;
        int prevCardNumber = -1;

        try {
            // Extract 1-indexed card numbers
            for (int i = 0; i < 5; i++) {
                // Card numbers here are 1 to 13 with Ace as 1; for example icon 25 gives 25 % 13 +
                // 1 = 13 and suit 25 / 13 = 1.
                cardNumbers[i] = cards[i][1] % 13 + 1;
            }
            int[] sortedByRank = sortIndices(cardNumbers);

            for (int i = 0; i < 5; i++) {
                cardNumber = cards[sortedByRank[i]][1] % 13 + 1;
                suitIndex = cards[sortedByRank[i]][1] / 13;
                // Sorted ascending with Ace low, so a straight needs each card one above the last,
                // except Ace then 10, which lets A-10-J-Q-K count as a straight.
                if (prevCardNumber > -1) {
                    isStraight = isStraight
                            && (cardNumber == prevCardNumber + 1
                            || (prevCardNumber == 1 && cardNumber == prevCardNumber + 9));
                }
                prevCardNumber = cardNumber;
                suitCount[suitIndex]++;
                // pairCount is indexed 0 to 12, so Ace is counted in bucket 0.
                pairCount[rankValue(cardNumber, false) - 1]++;
            }

            // numbersByCount lists number buckets from lowest to highest count, so index 12 is the
            // most frequent number and index 11 the next.
            numbersByCount = sortIndices(pairCount);
            // Walking from the highest count down means trips or quads are seen before any pair,
            // so a pair following trips turns into a full house.
            for (int i = 12; i >= 0; i--) {
                switch (pairCount[numbersByCount[i]]) {
                    case 2:
                        if (handRank == HAND_THREE_OF_A_KIND) {
                            handRank = HAND_FULL_HOUSE;
                        } else if (handRank != HAND_PAIR && handRank != 1) {
                            handRank = HAND_PAIR;
                            // pairNumber keeps the 1-based number of the first pair found, used
                            // below to tell a paying pair from a low one.
                            pairNumber = numbersByCount[i] + 1;
                        } else {
                            handRank = HAND_TWO_PAIR;
                        }
                        break;
                    case 3:
                        handRank = HAND_THREE_OF_A_KIND;
                        break;
                    case 4:
                        handRank = HAND_FOUR_OF_A_KIND;
                        break;
                }
            }
            // Only a pair of jacks (11) or better, or aces (1), pays; any other single pair
            // becomes HAND_LOW_PAIR, which pays 0.
            if (handRank == HAND_PAIR && pairNumber < 11 && pairNumber != 1) {
                handRank = HAND_LOW_PAIR;
            }
            // A straight overrides the pair logic; with five distinct consecutive numbers no pair
            // can exist anyway.
            if (isStraight) {
                handRank = HAND_STRAIGHT;
            }

            // Index 3 of the sorted suit order is the suit with the highest count; only a count of
            // 5 is a flush.
            topSuit = sortIndices(suitCount)[3]; // most-common suit index
            if (suitCount[topSuit] == 5) {
                if (isStraight) {
                    // Re-read with Ace-high valuation to detect royal flush
                    for (int i = 0; i < 5; i++) {
                        // cardNumbers is in deal order, so the lowest card is looked up below.
                        cardNumbers[i] = rankValue(cards[i][1] % 13 + 1, true);
                    }
                    // With aces high, a straight whose lowest card is a ten is 10-J-Q-K-A.
                    if (cardNumbers[sortIndices(cardNumbers)[0]] == 10) {
                        handRank = HAND_ROYAL_FLUSH;
                    } else {
                        handRank = HAND_STRAIGHT_FLUSH;
                    }
                } else {
                    handRank = HAND_FLUSH;
                }
            }

            // Extract 0-indexed card numbers for the highlight pass
            for (int i = 0; i < 5; i++) {
                // Zero-based numbers here line up with pairCount buckets and numbersByCount entries
                // for the highlight comparison.
                cardNumbers[i] = cards[i][1] % 13;
            }

            switch (handRank) {
                case 1:
                case HAND_PAIR:
                    for (int i = 0; i < 5; i++) {
                        if (numbersByCount[12] == cardNumbers[i]) {
                            raiseCard(i);
                        } else {
                            lowerCard(i);
                        }
                    }
                    break;

                case HAND_TWO_PAIR:
                    // Highlight both pairs (the two numbers with the highest counts)
                    for (int i = 0; i < 5; i++) {
                        if (numbersByCount[12] == cardNumbers[i] || numbersByCount[11] == cardNumbers[i]) {
                            raiseCard(i);
                        } else {
                            lowerCard(i);
                        }
                    }
                    break;

                // Cards outside the trips are neither raised nor lowered, so they keep whatever
                // mode they had.
                case HAND_THREE_OF_A_KIND:
                    // Highlight the three-of-a-kind cards
                    for (int i = 0; i < 5; i++) {
                        if (numbersByCount[12] == cardNumbers[i]) {
                            raiseCard(i);
                        }
                    }
                    break;

                case HAND_STRAIGHT:
                    // Straight detected — all five cards are part of the sequence
                    for (int i = 0; i < 5; i++) {
                        raiseCard(i);
                    }
                    break;

                case HAND_FLUSH:
                    for (int i = 0; i < 5; i++) {
                        raiseCard(i);
                    }
                    break;

                case HAND_FULL_HOUSE:
                    // All five cards make up the full house
                    for (int i = 0; i < 5; i++) {
                        raiseCard(i);
                    }
                    break;

                case HAND_FOUR_OF_A_KIND:
                    // Highlight the four-of-a-kind cards; lower the remaining card
                    for (int i = 0; i < 5; i++) {
                        if (numbersByCount[12] == cardNumbers[i]) {
                            raiseCard(i);
                        } else {
                            lowerCard(i);
                        }
                    }
                    break;

                case HAND_STRAIGHT_FLUSH:
                    for (int i = 0; i < 5; i++) {
                        raiseCard(i);
                    }
                    break;

                case HAND_ROYAL_FLUSH:
                    for (int i = 0; i < 5; i++) {
                        raiseCard(i);
                    }
                    break;
            }
        } catch (Exception e) {
            // Malformed card data — return the rank reached so far
        }

        return handRank;
    }
}
