package com.sun.javacard.cjck.invoke;

import com.sun.javacard.cjck.I18n;
import com.sun.javacard.cjck.userinterface.BinaryToolService;
import com.sun.javacard.cjck.userinterface.CJCKCardService;
import com.sun.javacard.cjck.userinterface.CardService;
import com.sun.javacard.cjck.userinterface.CardSystemException;
import com.sun.javacard.cjck.userinterface.FatalException;
import com.sun.javacard.globalimpl.GPCardService;
import com.sun.javatest.Harness;
import com.sun.javatest.Parameters;
import com.sun.javatest.TestResult;
import com.sun.tck.bvtool.terminal.CardPresenceNotifier;
import com.sun.tck.bvtool.terminal.CardPresenceObserver;
import com.sun.tck.bvtool.terminal.CardTerminalFactory;
import com.sun.tck.bvtool.terminal.PCSCTerminalFactory;
import com.sun.tck.bvtool.terminal.StatefulCardTerminal;
import com.sun.tck.bvtool.terminal.TestTerminalFactory;
import com.sun.tck.jc.javatest.cmdui.CmdUserInteraction;
import com.sun.tck.jc.javatest.gui.GuiUserInteraction;
import com.sun.tck.jc.javatest.ui.CancelRunException;
import com.sun.tck.jc.javatest.ui.UserInteraction;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

/**
 * Static pool of card terminals shared by all tests. Terminals are detected when the class loads,
 * identified with the user on the first checkState call, and handed out one at a time to card
 * services.
 */
public class CardServicesPool {

	public static enum State {
		NON_INITIALIZED, INITIALIZED, READY, NO_TERMINALS, INITIALIZE_ERROR
	}

	/**
	 * Seconds; a caller waiting for a terminal blocks up to 300 s, that is 5 minutes.
	 */
	public static final int TIMEOUT = 300;

	public static final int MAX_CONNECTION_ATTEMPTS = 3;

	private static final String DEFAULT_TERMINALS_FACTORY =
			"com.sun.tck.bvtool.terminal.PCSCTerminalFactory";

	/**
	 * Number of terminals still in circulation; lowered when a terminal drops out and reset to the
	 * queue size after identification and at the end of a test run.
	 */
	private static int capacity = 0;

	private static State state = State.NON_INITIALIZED;

	private static String reason = null;

	private static final LinkedBlockingQueue<StatefulCardTerminal> terminalsQueue =
			new LinkedBlockingQueue<StatefulCardTerminal>();

	private static Vector<String> terminalLabels = new Vector<String>();

	private static List<StatefulCardTerminal> availableTerminals = new ArrayList<StatefulCardTerminal>();

	private static UserInteraction ui;

	private static boolean isObserverRegistered;

	private static boolean testRunStarted;

	private static Harness.Observer testRunObserver;



	static {
		// Runs when the class loads. Failures are kept in state and reason and reported later by
		// checkState.
		initTerminals();

		testRunObserver = new Harness.Observer() {

			@Override
			public void startingTestRun(Parameters params) {
				/*
				 * Set the flag in order to ask for cards replacement if needed
				 */
				testRunStarted = true;

				/*
				 * In case idle terminals were under monitoring, stop it
				 */
				checkIdleTerminalsMonitoring();
			}

			@Override
			public void startingTest(TestResult tr) {
			}

			@Override
			public void finishedTest(TestResult tr) {
			}

			@Override
			public void stoppingTestRun() {
				/*
				 * Clear the flag in order to prevent from asking for cards
				 * replacement
				 */
				testRunStarted = false;
			}

			@Override
			public void finishedTesting() {
			}

			@Override
			public void finishedTestRun(boolean allOK) {
				/*
				 * Clear the flag in order to prevent from asking for cards
				 * replacement
				 */
				testRunStarted = false;

				/*
				 * When test run is finished, let's try to find out all removed
				 * cards
				 */
				releaseTerminals();

				/*
				 * When test run is finished idle terminals should be monitored
				 * for removed cards
				 */
				startIdleTerminalsMonitoring();
			}

			@Override
			public void error(String string) {
			}
		};

	}

	private static boolean initTerminals() {
		try
		{
			String factoryName = getTerminalFactoryName();
			CardTerminalFactory factory = null;

			// A null name falls back to the default, PC/SC with GUI prompts. Any other name
			// selects the test factory with command-line prompts.
			if(factoryName == null)
			{
				factoryName = DEFAULT_TERMINALS_FACTORY;
			}

			if(!DEFAULT_TERMINALS_FACTORY.equals(factoryName))
			{
				ui = CmdUserInteraction.getUserInteraction();
				factory = new TestTerminalFactory();
			}
			else
			{
				ui =  GuiUserInteraction.getUserInteraction();
				factory = new PCSCTerminalFactory();
			}

			List<CardTerminal> terminalsList = factory.terminals().list();

			if (terminalsList == null || terminalsList.isEmpty()) {
				state = State.NO_TERMINALS;
			} else {

				// One label per detected terminal, in list order: three readers give "1", "2" and
				// "3".
				capacity = terminalsList.size();

				int i = 1;
				for (CardTerminal cad : terminalsList) {
					terminalLabels.add(String.valueOf(i++));
					availableTerminals.add(new StatefulCardTerminal(cad));
				}

				state = State.INITIALIZED;
			}
		} catch (CardException ex) {
			state = State.INITIALIZE_ERROR;
			reason = ex.toString();
		}
		return true;
	}

	public static int getCapacity() {
		return capacity;
	}

	/**
	 * Handing out the observer marks it as registered, whether or not the caller registers it.
	 */
	public static Harness.Observer getTestRunObserver() {
		isObserverRegistered = true;

		return testRunObserver;
	}

	public static boolean isObserverRegistered() {
		return isObserverRegistered;
	}

	private static void releaseTerminals() {
		for (StatefulCardTerminal terminal : getAvailableTerminals()) {

			/*
			 * Do not try to release terminal that was broken and invalidated
			 */
			if (terminal.getLabel() == null) {
				continue;
			}

			releaseTerminal(terminal);
		}

		// The queue size is authoritative; it overrides the decrements made by releaseTerminal.
		capacity = terminalsQueue.size();
	}

	/**
	 * Between runs, insertion marks a terminal for identification and removal resets it to
	 * CREATED; checkIdleTerminalsMonitoring acts on these states when the next run starts.
	 */
	private static void startIdleTerminalsMonitoring() {
		CardPresenceObserver observer = new CardPresenceObserver() {
			@Override
			public void notified(CardPresenceNotifier.CardEvent event) {

				StatefulCardTerminal srcTerminal = getSourceTerminal();

				if (event.equals(CardPresenceNotifier.CardEvent.CARD_INSERTED)) {
					srcTerminal
							.setState(StatefulCardTerminal.State.CARD_IDENTIFICATION_REQUIRED);
				} else if (event.equals(CardPresenceNotifier.CardEvent.CARD_REMOVED)) {
					srcTerminal.setState(StatefulCardTerminal.State.CREATED);
				}
			}
		};

		Iterator<StatefulCardTerminal> iterator = terminalsQueue.iterator();

		while (iterator.hasNext()) {

			StatefulCardTerminal terminal = iterator.next();

			terminal.addCardPresenceObserver(observer);
		}
	}

	/**
	 * Observers are dropped first so card events during the run no longer change states. The queue
	 * iterator is weakly consistent, so removing and re-adding terminals inside the loop does not
	 * throw.
	 */
	private static void checkIdleTerminalsMonitoring() {
		Iterator<StatefulCardTerminal> iterator = terminalsQueue.iterator();

		while (iterator.hasNext()) {

			StatefulCardTerminal terminal = iterator.next();

			terminal.removeAllCardPresenceObservers();

			/*
			 * At first, a terminal is being checked for replacement requirement
			 */
			if (terminal.getState().equals(
					StatefulCardTerminal.State.REPLACEMENT_REQUIRED)) {
				try {
					// testRunStarted is already true here, so the user is asked; with no card
					// service the terminal is not swapped.
					requireReplacement(terminal, null);
				} catch (CardSystemException | CancelRunException ex) {
					terminal.setState(StatefulCardTerminal.State.INVALID);

					/*
					 * In case card replacement for the given terminal failed
					 * for some reason, invalidate the terminal and remove from
					 * circulation
					 */
					terminalsQueue.remove(terminal);
				}

				continue;
			}

			/*
			 * Then check for new card insertion, however, there is no need to
			 * ask for any cards washing here
			 */
			if (terminal.getState().equals(
					StatefulCardTerminal.State.CARD_IDENTIFICATION_REQUIRED)) {

				/*
				 * In case a terminal was replaced, check accessibility of the
				 * terminal
				 */
				terminalsQueue.remove(terminal);

				// Queued again only after connection and card ID succeed; otherwise capacity drops
				// by one.
				addTerminalToQueue(terminal);

				terminal.setState(StatefulCardTerminal.State.CREATED);
			}
		}
	}

	/**
	 * Tries to acquire a card terminal from the pool and creates a card
	 * service bound to it.
	 * 
	 * @return a card service whose state is VERIFIED or RECOVERED
	 * @throws CardSystemException
	 *             in case waiting for a terminal times out or no more cards
	 *             left in the pool
	 */
	public static BinaryToolService getCardService(CardService realService,
			String[] args, PrintWriter log, PrintWriter ref)
			throws CardSystemException, CancelRunException {

		BinaryToolService cardService = null;

		int count = 0;
		// capacity is re-read on each pass and may shrink while looping, since replaceTerminal
		// lowers it. A rejected terminal is not returned to the queue here.
		while (count++ < capacity) {

			/*
			 * Acquire a terminal
			 */
			try {

				StatefulCardTerminal terminal = null;

				// Acquisition and validation are serialized across callers. poll may block up to
				// TIMEOUT while holding this monitor; offer does not take it, so releases are not
				// held up.
				synchronized (terminalsQueue) {
					terminal = terminalsQueue.poll(TIMEOUT, TimeUnit.SECONDS);

					if (terminal == null) {
						throw new CardSystemException(
								I18n.getString("pool.waiting.timeout"));
					}

					boolean checked = false;
					try {
						/*
						 * Create a card service with acquired terminal
						 */
						cardService = new GPCardService();

						cardService.setRealCardService((CJCKCardService) realService);

						cardService.setCardTerminal(terminal);

						cardService.init(args, log, ref);

						/*
						 * Check if a card service is valid.
						 */
						checkCardServiceState(cardService);
						checked = true;
					} finally {
						if (!checked) {
							StatefulCardTerminal held = (cardService == null
									|| cardService.getCardTerminal() == null)
									? terminal : cardService.getCardTerminal();
							if (held.getState() != StatefulCardTerminal.State.INVALID) {
								releaseTerminal(held);
							}
						}
					}
				}

				/*
				 * A card service state is only VERIFIED or RECOVERED meaning
				 * that it may be used for a test case execution
				 */
				if (cardService.getState() == StatefulCardTerminal.State.VERIFIED
						|| cardService.getState() == StatefulCardTerminal.State.RECOVERED) {

					break;
				}

				/*
				 * A card service is invalid - set it to null for get another
				 * service in the next iteration of the loop
				 */
				cardService = null;

			} catch (InterruptedException ex) {
				throw new CardSystemException(I18n.getString(
						"pool.waiting.interrupted", ex));
			}
		}

		if (cardService == null) {
			throw new CardSystemException("no.more.terminals.available");
		}

		return cardService;
	}

	/**
	 * Does checks if a terminal needs to be kicked out, or be put back to
	 * terminal queue, and finally do so.
	 */
	public static void releaseTerminal(StatefulCardTerminal terminal) {

		// An invalid or already queued terminal only lowers capacity, so the queue never holds the
		// same terminal twice.
		if (terminal.getState() == StatefulCardTerminal.State.INVALID
				|| terminalsQueue.contains(terminal)) {
			synchronized (CardServicesPool.class) {
				capacity--;
			}
		} else {
			terminalsQueue.offer(terminal);
		}
	}

	/**
	 * Checks that the pool is ready for use. On the first call after
	 * initialization the card terminals are identified.
	 * 
	 * @throws CardSystemException
	 *             if the pool cannot be used
	 */
	public static void checkState() throws CardSystemException, CancelRunException {
		if (state == State.READY) {
			return;

		} else if (state == State.INITIALIZED) {
			// If this throws, the state stays INITIALIZED and the next call retries
			// identification; a false result leaves the INITIALIZE_ERROR set by
			// identifyCardTerminals.
			if (!identifyCardTerminals()) {
				throw new CardSystemException(
						I18n.getString("pool.not.identified"));
			} else {
				state = State.READY;
			}
		} else if (state == State.NO_TERMINALS) {
			throw new CardSystemException(I18n.getString("pool.no.terminals"));

		} else if (state == State.INITIALIZE_ERROR) {
			throw new CardSystemException(I18n.getString(
					"pool.initialization.error", reason));
		} else {
			throw new CardSystemException(I18n.getString("pool.not.initialized"));
		}
	}

	/**
	 * Outside a test run this only marks the terminal REPLACEMENT_REQUIRED, to be handled when the
	 * next run starts. During a run the user is prompted and the service is revalidated, which may
	 * recurse through checkCardServiceState until a terminal verifies or capacity reaches zero.
	 */
	public static void requireReplacement(StatefulCardTerminal terminal,
			BinaryToolService cardService) throws CardSystemException, CancelRunException {

		/*
		 * Inform user about necessity to replace a card
		 */
		if (testRunStarted) {
			if (!ui.askForCardReplacement(terminal)) {

				/*
				 * In case there is no user to replace a card, a terminal with
				 * inserted card cannot be used any longer.
				 */
				if (cardService != null) {
					replaceTerminal(terminal, cardService);
				}
			} else if (checkConnection(terminal)) {
				setCardID(terminal);
			} else {
				if (cardService != null) {
					replaceTerminal(terminal, cardService);
				}
			}

			terminal.setState(StatefulCardTerminal.State.CREATED);

			/*
			 * Check for new card service state
			 */
			if (cardService != null) {
				checkCardServiceState(cardService);
			}
		} else {
			terminal.setState(StatefulCardTerminal.State.REPLACEMENT_REQUIRED);
		}
	}

	private static void replaceTerminal(StatefulCardTerminal terminal,
			BinaryToolService cardService) throws CardSystemException {

		/*
		 * Each time a terminal goes invalid number of active terminals is
		 * reduced by 1.
		 */
		terminal.setState(StatefulCardTerminal.State.INVALID);

		// With capacity 2 this leaves 1 and another terminal is taken; at 0 no terminal is left to
		// take.
		synchronized (CardServicesPool.class) {
			capacity--;
		}

		if (capacity == 0) {
			throw new CardSystemException("no.more.terminals.available");
		}

		try {

			/*
			 * Set available terminal to a card service
			 */
			StatefulCardTerminal anotherTerminal = terminalsQueue.poll(
					TIMEOUT, TimeUnit.SECONDS);

			if (anotherTerminal == null) {
				throw new FatalException(FatalException.Scope.CAD_SYSTEM,
						"no.more.terminals.available");
			}

			cardService.setCardTerminal(anotherTerminal);

		} catch (InterruptedException ex) {
			throw new CardSystemException(I18n.getString(
					"pool.waiting.interrupted", ex));
		}
	}

	private static void checkCardServiceState(BinaryToolService cardService)
			throws CardSystemException, CancelRunException {
		StatefulCardTerminal terminal = cardService.getCardTerminal();

		// CREATED gets full initialization and validation, VERIFIED only a presence check; other
		// states, such as RECOVERED, are left unchanged.
		if (terminal.getState() == StatefulCardTerminal.State.CREATED) {

			/*
			 * In case of newly created card service, the service
			 * initialization and validation is performed
			 */
			if (cardService.initializeCardService()
					&& cardService.validateCardService()) {

				terminal.setState(StatefulCardTerminal.State.VERIFIED);
			} else {
				terminal.setState(StatefulCardTerminal.State.REPLACEMENT_REQUIRED);

				requireReplacement(cardService.getCardTerminal(), cardService);
			}
		} else if (terminal.getState() == StatefulCardTerminal.State.VERIFIED) {

			/*
			 * Check that the card is still present in the terminal
			 */
			boolean replaced = false;
			try {
				if (!terminal.checkCardPresent()) {
					replaced = true;
					requireReplacement(terminal, cardService);
				}
			} catch (CardSystemException ex) {
				if (replaced) {
					throw ex;
				}
				terminal.setState(StatefulCardTerminal.State.REPLACEMENT_REQUIRED);

				requireReplacement(terminal, cardService);
			}
		}
	}

	private static void addTerminalToQueue(StatefulCardTerminal terminal) {
		try {

			if (checkConnection(terminal)) {
				setCardID(terminal);

				terminalsQueue.offer(terminal);
			} else {
				capacity--;
			}

		} catch (CardSystemException | CancelRunException ex) {
			capacity--;
		}
	}

	private static void setCardID(StatefulCardTerminal terminal)
			throws CardSystemException, CancelRunException {

		/*
		 * Request a card identifier and check its format
		 */
		String cardID = ui.showCardIDSelectDialog(terminal.getLabel());

		// Only a null ID is rejected.
		if (!checkCardID(cardID)) {
			throw new CardSystemException(I18n.getString("card.id.incorrect",
					cardID));
		}

		terminal.setInsertedCardID(cardID);
	}

	public static List<StatefulCardTerminal> getAvailableTerminals() {
		return availableTerminals;
	}

	private static boolean identifyCardTerminals() throws CardSystemException, CancelRunException {
		/*
		 * Find out all inserted cards
		 */

		String terminalLabel;

		terminalsQueue.clear();

		// With one terminal no removal round is needed: its card is used as is, and the user is
		// asked to insert one only if the reader is empty.
		if (capacity != 1) {

			for (StatefulCardTerminal terminal : availableTerminals) {
				try {
					if (terminal.isCardPresent()) {
						// asking user to get all cards out
						ui.askForCardsRemoval();
					}
				} catch (CardException ex) {
					throw new CardSystemException(
							I18n.getString("pool.initialization.error",
									ex.getMessage()));
				}
			}

			/*
			 * Let's identify all additional terminals
			 */

			for (int i = 0; i < terminalLabels.size(); i++) {

				// Labels are taken in order, so each label is assigned at most once per pass.
				terminalLabel = terminalLabels.get(i);

				StatefulCardTerminal identifiedTerminal = ui.askForCardInsertion(
						terminalLabel, false);

				if (identifiedTerminal == null) {
					// A null answer ends identification; terminals not identified stay out of the
					// queue.
					break;
				}

				identifiedTerminal.setLabel(terminalLabel);

				addTerminalToQueue(identifiedTerminal);
			}
		} else {

			StatefulCardTerminal terminal = availableTerminals.get(0);
			terminalLabel = terminalLabels.elementAt(0);

			/*
			 * With a single terminal, ask for card insertion only if no card
			 * is present yet
			 */
			try {
				if (!terminal.isCardPresent()) {
					ui.askForCardInsertion(terminalLabel, false);
				}
			} catch (CardException ex) {
				throw new CardSystemException(I18n.getString("pool.not.initialized"));
			}

			terminal.setLabel(terminalLabel);

			addTerminalToQueue(terminal);
		}

		// capacity becomes the number of terminals that passed connection and card ID checks; none
		// passing is an initialization error.
		capacity = terminalsQueue.size();

		// Pool capacity cannot be less than 1
		if (capacity < 1) {
			state = State.INITIALIZE_ERROR;

			return false;
		}

		for (StatefulCardTerminal terminal1 : terminalsQueue) {
			// Every queued terminal must carry a label and an inserted card.
			if ((terminal1.getLabel() == null)
					|| (terminal1.getInsertedCard() == null)) {
				state = State.INITIALIZE_ERROR;

				return false;
			}
		}

		return true;
	}

	/**
	 * Attempts to get connection to a smart card up to
	 * <code>MAX_CONNECTION_ATTEMPTS</code> times, asking the user between
	 * attempts whether to retry and to replace the card.
	 * 
	 * @param terminal
	 *            A card terminal to get connection through
	 * @return whether connection is established or not
	 * @throws CardSystemException
	 *             if the card could not be reinserted
	 */
	private static boolean checkConnection(StatefulCardTerminal terminal)
			throws CardSystemException, CancelRunException {
		int connectionAttempts = 0;

		boolean connectOK = false;

		// Up to MAX_CONNECTION_ATTEMPTS checks: with 3, the first two failures prompt for retry
		// and card replacement, the third returns false. Declining a retry returns false;
		// declining replacement throws.
		while (!(connectOK = terminal.checkConnection())) {

			if ((++connectionAttempts) < MAX_CONNECTION_ATTEMPTS) {

				// Asking a user whether to continue trying or not

				if (!ui.askForRetryAfterFailedConnection(terminal.getLabel())) {
					return false;
				}

				// Just a repeat of askForCardReplacement with no delay

				if (!ui.askForCardReplacement(terminal)) {
					throw new CardSystemException(
							I18n.getString("card.reinsertion.failed"));
				}
			} else {
				break;
			}
		}

		return connectOK;
	}

	private static boolean checkCardID(String cardID) {
		return cardID != null;
	}

	private static String getTerminalFactoryName()
	{
		String root = getRootDir();

		if(root == null)
		{
			return DEFAULT_TERMINALS_FACTORY;
		}

		try {
			File file = new File(root + "/config.properties");

			if(!file.exists())
			{
				return DEFAULT_TERMINALS_FACTORY;
			}

			Properties config = new Properties();
			try (FileInputStream in = new FileInputStream(file)) {
				config.load(in);
			}

			// A file without this key gives null, which initTerminals treats as the default
			// factory. Load errors are printed and also yield null.
			return config.getProperty("TerminalFactoryClass");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	private static String getRootDir()
	{
		String jarLocation = null;

		String classPath = System.getProperty("java.class.path");

		String[] elements = classPath.split(File.pathSeparator);

		// The last class path entry containing ".jar" wins, and config.properties is looked up in
		// its directory. "lib/tools.jar" gives "lib", a bare "tools.jar" gives ".", and no jar
		// entry gives null.
		for(String element : elements)
		{
			if (element.indexOf(".jar") == -1) {
				continue;
			}

			element = element.replace('/', File.separatorChar);

			if(element.indexOf(File.separator) != -1)
			{
				jarLocation = element.substring(0, element.lastIndexOf(File.separator));
			}
			else
			{
				jarLocation = ".";
			}
		}

		return jarLocation;
	}
}
