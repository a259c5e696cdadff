/*
 * Keeps a static pool of smart card terminals that tests take and return, and guides the user
 * through card insertion, labelling, replacement and validation. The static initializer discovers
 * terminals once, through a factory chosen from a config.properties file next to the jar on the
 * class path, and records the pool state. checkState must then move the pool from INITIALIZED to
 * READY before getTerminal is used. getTerminal polls a blocking queue and checks or repairs each
 * terminal; releaseTerminal puts it back. capacity counts usable terminals. A harness observer
 * handles card events seen between runs when a run starts, and restarts that monitoring when the
 * run ends.
 */
package com.sun.tck.bvtool.terminal;

import com.sun.javacard.cjck.I18n;
import com.sun.javacard.cjck.userinterface.CardSystemException;
import com.sun.javacard.cjck.userinterface.FatalException;
import com.sun.javacard.cjck.userinterface.ValidationException;
import com.sun.javatest.Harness;
import com.sun.javatest.Parameters;
import com.sun.javatest.TestResult;
import com.sun.tck.jc.javatest.cmdui.CmdUserInteraction;
import com.sun.tck.jc.javatest.gui.GuiUserInteraction;
import com.sun.tck.jc.javatest.services.BVTDiscoveryUtils;
import com.sun.tck.jc.javatest.services.LoggingService;
import com.sun.tck.jc.javatest.ui.CancelRunException;
import com.sun.tck.jc.javatest.ui.UserInteraction;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

public class TerminalsPool {

  /**
   * How long getTerminal waits on an empty queue: 5 * 60 = 300 seconds.
   */
  public static final int TIMEOUT = (5 * 60);

  /**
   * checkConnection tries at most this many times, asking the user between failures.
   */
  public static final int MAX_CONNECTION_ATTEMPTS = 3;

  private static final String DEFAULT_TERMINALS_FACTORY = "com.sun.tck.bvtool.terminal.PCSCTerminalFactory";

  /**
   * Nothing in this class moves the pool out of NO_TERMINALS or INITIALIZE_ERROR, so checkState
   * throws on every call once either is set.
   */
  public static enum State {
    NON_INITIALIZED, INITIALIZED, READY, NO_TERMINALS, INITIALIZE_ERROR
  };

  /**
   * Bounds getTerminal's attempts. It drops by one whenever a terminal is discarded, and is reset
   * to the queue size after identification and after terminals are released.
   */
  private static int capacity = 0;

  private static State state = State.NON_INITIALIZED;

  private static String reason = null;

  /**
   * Holds the terminals free to be taken. getTerminal blocks on it; releaseTerminal and
   * addTerminalToQueue refill it.
   */
  private static final LinkedBlockingQueue<StatefulCardTerminal> terminalsQueue = new LinkedBlockingQueue<StatefulCardTerminal>();

  /**
   * Labels "1".."n" assigned during identification. identifyCardTerminals takes them from the
   * front, and stopAndClean rebuilds them.
   */
  private static Vector<String> terminalLabels = new Vector<String>();

  /**
   * Every terminal found at start-up, whether queued, taken or discarded.
   */
  private static List<StatefulCardTerminal> availableTerminals = new ArrayList<StatefulCardTerminal>();

  private static UserInteraction ui;

  private static Harness testHarness;

  private static boolean isObserverRegistered = false;

  /**
   * Set while a run is active. requireReplacement prompts the user only while this is true.
   */
  private static boolean testRunStarted = false;
  
  private static Harness.Observer testRunObserver;
  
  static {
    // Runs when the class loads, so state is already set before any caller reaches checkState.
    initTerminals();
    testRunObserver = new Harness.Observer() {
      public void startingTestRun(Parameters params) {
        testRunStarted = true;
        try {
          // Acts on card events seen while idle before any test takes a terminal. If the user
          // cancels, the harness is stopped.
          checkIdleTerminalsMonitoring();
        } catch (CancelRunException ex) {
          testHarness.stop();
        }
      }
  
      public void startingTest(TestResult tr) {
      }
  
      public void finishedTest(TestResult tr) {
      }
  
      public void stoppingTestRun() {
        testRunStarted = false;
  
      }
  
      public void finishedTesting() {
      }
  
      public void finishedTestRun(boolean allOK) {
        testRunStarted = false;
        // Terminals are returned and watched only for a pool that reached READY.
        if (state == State.READY) {
          releaseTerminals();
          startIdleTerminalsMonitoring();
        }
      }
  
      public void error(String string) {
      }
    };
  }
  
  /**
   * First use should check the state of initialization the terminals
   */
  private static boolean initTerminals() {
    try {
      String factoryName = getTerminalFactoryName();
      if (factoryName == null) {
        factoryName = DEFAULT_TERMINALS_FACTORY;
      }
      CardTerminalFactory factory = null;
      if (!DEFAULT_TERMINALS_FACTORY.equals(factoryName)) {
        ui = CmdUserInteraction.getUserInteraction();
        factory = new TestTerminalFactory();
      } else {
        ui = GuiUserInteraction.getUserInteraction();
        factory = new PCSCTerminalFactory();
      }
      List<CardTerminal> terminalsList = factory.terminals().list();
      // An empty or null list leaves the pool in NO_TERMINALS.
      if (terminalsList == null || terminalsList.isEmpty()) {
        state = State.NO_TERMINALS;
        // when state is NO_TERMINALS no more terminal initialization should be
        // tryed
        return true;
      }
      capacity = terminalsList.size();
      int i = 1;
      for (CardTerminal cad : terminalsList) {
        terminalLabels.add(String.valueOf(i++));
        availableTerminals.add(new StatefulCardTerminal(cad));
      }
      state = State.INITIALIZED; // terminals are initialized but not verified &
      // identified
    } catch (CardException ex) {
      state = State.INITIALIZE_ERROR;
      reason = ex.toString();
    } 
    return true;
  }

  public static void setTestHarness(Harness harness) {
    testHarness = harness;
  }

  public static int getCapacity() {
    return capacity;
  }

  public static Harness.Observer getTestRunObserver() {
    // Fetching the observer is what marks it as registered.
    isObserverRegistered = true;
    return testRunObserver;
  }

  public static boolean isObserverRegistered() {
    return isObserverRegistered;
  }

  /**
   * Only labelled terminals, meaning those that went through identification, are offered back.
   * releaseTerminal lowers capacity for invalid or already-queued terminals, and capacity is then
   * reset to the queue size anyway.
   */
  private static void releaseTerminals() {
    for (StatefulCardTerminal terminal : getAvailableTerminals()) {
      if (terminal.getLabel() != null)
        releaseTerminal(terminal);
    }
    capacity = terminalsQueue.size();
  }

  /**
   * One shared observer marks its source terminal: an insertion sets CARD_IDENTIFICATION_REQUIRED
   * and a removal sets REPLACEMENT_REQUIRED. checkIdleTerminalsMonitoring acts on these marks when
   * the next run starts.
   */
  private static void startIdleTerminalsMonitoring() {
    final LoggingService log = BVTDiscoveryUtils.getLogger();
    log.log("TerminalsPool", "In startIdleTerminalsMonitoring()");
    CardPresenceObserver observer = new CardPresenceObserver() {
      @Override
      public void notified(CardPresenceNotifier.CardEvent event) {
        log.log("TerminalsPool", "Notified of event: {0}", event);
        StatefulCardTerminal srcTerminal = getSourceTerminal();
        if (event.equals(CardPresenceNotifier.CardEvent.CARD_INSERTED)) {
          srcTerminal.setState(StatefulCardTerminal.State.CARD_IDENTIFICATION_REQUIRED);
        }
        else if (event.equals(CardPresenceNotifier.CardEvent.CARD_REMOVED)) {
          srcTerminal.setState(StatefulCardTerminal.State.REPLACEMENT_REQUIRED);
        }
      }
    };
    for (StatefulCardTerminal terminal : terminalsQueue) {
      terminal.addCardPresenceObserver(observer);
    }
  }

  /**
   * Detaches the idle observers before acting on each mark. A terminal needing replacement that
   * cannot be recovered is set INVALID and dropped from the queue. A terminal needing
   * identification is re-added through addTerminalToQueue, which checks the connection and asks
   * for a card ID. It is then set to CREATED, so it is validated when next taken. The queue's
   * iterator is weakly consistent, so removing and re-offering during the loop does not throw.
   */
  private static void checkIdleTerminalsMonitoring() throws CancelRunException {
    LoggingService log = BVTDiscoveryUtils.getLogger();
    log.log("TerminalsPool", "In checkIdleTerminalsMonitoring()");
    for (StatefulCardTerminal terminal : terminalsQueue) {
      terminal.removeAllCardPresenceObservers();
      log.log("TerminalsPool", "checkIdleTerminalsMonitoring:: State of terminal {0} is {1}", 
                terminal, terminal.getState());
      if (terminal.getState().equals(StatefulCardTerminal.State.REPLACEMENT_REQUIRED)) {
        try {
          requireReplacement(terminal);
        } catch (CardSystemException ex) {
          log.log("TerminalsPool", "Setting INVALID state for terminal: {0}", terminal);
          terminal.setState(StatefulCardTerminal.State.INVALID);
          terminalsQueue.remove(terminal);
          continue;
        }
      } else if (terminal.getState().equals(StatefulCardTerminal.State.CARD_IDENTIFICATION_REQUIRED)) {
        terminalsQueue.remove(terminal);
        addTerminalToQueue(terminal);
        terminal.setState(StatefulCardTerminal.State.CREATED);
      }
    }
  }

  /**
   * Takes available terminal from pool. Terminal is enabled but not locked by a
   * test. This method will block until terminal is not available, but not more
   * then TIMEOUT seconds. If terminal is not available withing timeout, the
   * CardSystemException is thrown. State of terminals is checked each time
   *
   * @return - taken terminal
   * @throws CardSystemException
   */
  public static StatefulCardTerminal getTerminal(boolean isRerun)
      throws CardSystemException {
    // Makes up to capacity attempts, and capacity is re-read on each pass, so terminals dropped
    // during the loop shorten it. Each attempt waits up to TIMEOUT; an empty queue at the deadline
    // throws CardSystemException. A terminal that is neither verified nor recovered after
    // checkTerminalState is not put back, and the next one is tried. When the attempts run out, a
    // FatalException is thrown.
    StatefulCardTerminal terminal = null;
    int count = 0;
    while (count++ < capacity) {
      try {
        // Polling and state checks run under this lock, so only one thread prompts the user at a
        // time. Others wait for the lock while the holder is blocked in poll.
        synchronized (terminalsQueue) {
          terminal = terminalsQueue.poll(TIMEOUT, TimeUnit.SECONDS);
          if (terminal != null) {
            BVTDiscoveryUtils.getLogger().log("TerminalsPool", "Terminal: {0} is requested", terminal);
            // On a rerun, a recovered terminal is forced through card replacement before use.
            if (isRerun && terminal.isRecovered()) {
              terminal.setState(StatefulCardTerminal.State.REPLACEMENT_REQUIRED);
            }
            checkTerminalState(terminal);
          } else {
            throw new CardSystemException(
                I18n.getString("pool.waiting.timeout"));
          }

        }
        if (terminal.isVerified() || terminal.isRecovered()) {
          BVTDiscoveryUtils.getLogger().log("TerminalsPool", "Terminal: {0} is taken", terminal);
          return terminal;
        } else {
          BVTDiscoveryUtils.getLogger().log("TerminalsPool", "Terminal: {0} is unavailable", terminal);
        }
      } catch (InterruptedException ex) {
        throw new CardSystemException(I18n.getString(
            "pool.waiting.interrupted", ex));
      }
    }
      throw new FatalException(FatalException.Scope.CAD_SYSTEM, "no.more.terminals.available");
  }

  /**
   * Returns the terminal to pool
   *
   * @param terminal
   */
  public static void releaseTerminal(StatefulCardTerminal terminal) {
    // An invalid terminal, or one already in the queue, lowers capacity instead of being offered.
    if (!terminal.isInvalid() && !terminalsQueue.contains(terminal)) {
      terminalsQueue.offer(terminal);
    } else {
      capacity--;
    }
  }

  /**
   * Checks that verified and identified terminals are presented, identifying
   * them first if needed.
   *
   * @throws CardSystemException if no usable terminals are available
   */
  public static void checkState() throws CardSystemException {
    // READY is cached. INITIALIZED triggers interactive identification once, and only success
    // moves the pool to READY.
    if (state == State.READY) {
      return;
    } else if (state == State.INITIALIZED) {
      if (!identifyCardTerminals()) {
        throw new CardSystemException(I18n.getString("pool.not.identified"));
      }
      state = State.READY;
      return;
    } else if (state == State.NO_TERMINALS) {
        throw new CardSystemException(I18n.getString("pool.no.terminals"));
    } else if (state == State.INITIALIZE_ERROR) {
      throw new CardSystemException(I18n.getString("pool.initialization.error",
          reason));
    }
    throw new CardSystemException(I18n.getString("pool.not.initialized"));
  }

  /**
   * Outside a run, this only marks the terminal for checkIdleTerminalsMonitoring. During a run,
   * the user replaces the card, the connection is checked and a card ID is asked for. The terminal
   * is then set CREATED and validated through checkTerminalState, which calls back here if
   * validation fails again. This repeats until the user declines or removeTerminal throws. A
   * declined replacement or a failed connection discards the terminal; a cancel stops the harness.
   */
  public static void requireReplacement(StatefulCardTerminal terminal)
      throws CardSystemException {
    if (testRunStarted) {
      try {
        if (!ui.askForCardReplacement(terminal)) {
          removeTerminal(terminal);
          return;
        }
        if (!checkConnection(terminal)) {
          removeTerminal(terminal);
          return;
        }
        terminal.setState(StatefulCardTerminal.State.CARD_IDENTIFICATION_REQUIRED);
        setCardID(terminal);
      } catch (CancelRunException ex) {
        stopAndClean();
        return;
      }
      terminal.setState(StatefulCardTerminal.State.CREATED);
      checkTerminalState(terminal);
    } else {
      terminal.setState(StatefulCardTerminal.State.REPLACEMENT_REQUIRED);
    }
  }

  /**
   * Throws once the last usable terminal has been discarded.
   */
  private static void removeTerminal(StatefulCardTerminal terminal)
      throws CardSystemException {
    terminal.setState(StatefulCardTerminal.State.INVALID);
    capacity--;
    if (capacity == 0) {
      throw new CardSystemException("no.more.terminals.available");
    }

  }

  /**
   * A CREATED terminal is validated by running the check applet, and becomes VERIFIED or goes
   * through replacement. A VERIFIED terminal only has its card presence checked. Any other state
   * is left as it is.
   */
  private static void checkTerminalState(StatefulCardTerminal terminal)
      throws CardSystemException {
    if (terminal.isReplacementRequired()) {
      requireReplacement(terminal);
    } else if (terminal.isCreated()) {
      if (TerminalServiceValidator.validate(terminal)) {
        terminal.setState(StatefulCardTerminal.State.VERIFIED);
      } else {
        terminal.setState(StatefulCardTerminal.State.REPLACEMENT_REQUIRED);
        requireReplacement(terminal);
      }
    } else if (terminal.isVerified()) {
      try {
        if (!terminal.checkCardPresent()) {
          requireReplacement(terminal);
        }
      } catch (CardSystemException ex) {
        terminal.setState(StatefulCardTerminal.State.REPLACEMENT_REQUIRED);
        requireReplacement(terminal);
      }
    }
  }

  /**
   * Unlike checkTerminalState, this turns a ValidationException into a logged false.
   */
  public static boolean validateTerminal(StatefulCardTerminal terminal) {
    LoggingService log = BVTDiscoveryUtils.getLogger();
    log.log("GPCasrdService", "In validateCardService()");
    boolean result = false;
    try {
      result = TerminalServiceValidator.validate(terminal);
      return result;
    } catch (ValidationException ex) {
      log.log("service-validator", "ERROR-VALIDATION_FAILS");
      log.logException("service-validator", ex);
    }
    return false;
  }

  /**
   * Only a terminal that connects and gets a card ID is queued; otherwise capacity drops by one. A
   * CancelRunException passes through to the caller.
   */
  private static void addTerminalToQueue(StatefulCardTerminal terminal)
      throws CancelRunException {
    try {
      if (checkConnection(terminal)) {
        setCardID(terminal);
        terminalsQueue.offer(terminal);
      } else {
        capacity--;
      }
    } catch (CardSystemException ex) {
      capacity--;

    }
  }

  private static void setCardID(StatefulCardTerminal terminal)
      throws CardSystemException, CancelRunException {
    // checkCardID rejects only a null ID, so any non-null value from the dialog is accepted.
    String cardID = ui.showCardIDSelectDialog(terminal.getLabel());
    if (!checkCardID(cardID)) {
      throw new CardSystemException(I18n.getString("card.id.incorrect", cardID));
    }
    terminal.setInsertedCardID(cardID);
  }

  public static List<StatefulCardTerminal> getAvailableTerminals() {
    return availableTerminals;
  }

  /**
   * Returns true if identification of card terminals was OK. False in other
   * case
   *
   * @return
   * @throws CardSystemException
   */
  private static boolean identifyCardTerminals() throws CardSystemException {
    // With several terminals, the user removes every card first, then inserts one card per label.
    // The UI returns the terminal that received it, and a null return ends the loop. With a single
    // terminal, the user is asked to insert a card only if none is present. Afterwards capacity
    // becomes the queue size. The method fails if the queue is empty or any queued terminal lacks
    // a label or a card, and either failure sets INITIALIZE_ERROR.
    StatefulCardTerminal terminal;
    try {
      if (capacity != 1) {
        for (StatefulCardTerminal term : availableTerminals) {
          try {
            if (term.isCardPresent()) {
              ui.askForCardsRemoval();
            }
          } catch (CardException ex) {
            throw new CardSystemException(I18n.getString(
                "pool.initialization.error", ex.getMessage()));
          }
        }
        // n is fixed before the loop because addTerminalToQueue can lower capacity during it.
        for (int i = 0, n = capacity; i < n; i++) {
          // Labels are used up here; stopAndClean restores them if the run is cancelled.
          String terminalLabel = terminalLabels.remove(0);
          terminal = ui.askForCardInsertion(terminalLabel, false);
          if (terminal != null) {
            terminal.setLabel(terminalLabel);
            addTerminalToQueue(terminal);
          } else {
            break;
          }
        }
      } else {
        terminal = availableTerminals.get(0);
        String terminalLabel = terminalLabels.elementAt(0);
        boolean isCardPresent = false;
        try {
          isCardPresent = terminal.isCardPresent();
          if (!isCardPresent) {
            ui.askForCardInsertion(terminalLabel, false);
          }
        } catch (CardException ex) {
          throw new CardSystemException(I18n.getString("pool.not.initialized"));
        }
        terminal.setLabel(terminalLabel);
        addTerminalToQueue(terminal);
      }
    } catch (CancelRunException ex) {
      stopAndClean();
      return false;
    }
    capacity = terminalsQueue.size();
    if (capacity < 1) {
      state = State.INITIALIZE_ERROR;
      return false;
    }
    for (StatefulCardTerminal term : terminalsQueue) {
      if (term.getLabel() == null || term.getInsertedCard() == null) {
        state = State.INITIALIZE_ERROR;
        return false;
      }
    }
    return true;
  }

  /**
   * Stops the Harness and clean the registered objects
   *
   * @throws FatalException
   */
  private static void stopAndClean() throws FatalException {
    testHarness.stop();
    if (state != State.READY) {
      terminalsQueue.clear();
      while (terminalLabels.size() != capacity) {
        terminalLabels.insertElementAt(
            String.valueOf(capacity - terminalLabels.size()), 0);
      }
    } else {
      releaseTerminals();
    }
  }

  /**
   * Returns the result of the last try. For example, three failed tries give two prompts: after
   * the first and second failures the counter reaches 1 and 2, which are below 3, and the third
   * failure exits with false. If the user retries, the card must be replaced, and refusing throws.
   * Declining to retry returns false at once. A cancel stops the harness and raises a
   * FatalException.
   */
  private static boolean checkConnection(StatefulCardTerminal terminal)
      throws CardSystemException {
    int connectionAttempts = 0;
    boolean connectOK = false;
    try {
      while (!(connectOK = terminal.checkConnection())
          && ++connectionAttempts < MAX_CONNECTION_ATTEMPTS) {
        if (ui.askForRetryAfterFailedConnection(terminal.getLabel())) {
          if (!ui.askForCardReplacement(terminal)) {
            throw new CardSystemException(
                I18n.getString("card.reinsertion.failed"));
          }
        } else {
          return false;
        }
      }
    } catch (CancelRunException ex) {
      testHarness.stop();
      throw new FatalException(FatalException.Scope.CAD_SYSTEM,
          ex.getMessage());
    }
    return connectOK;
  }

  private static boolean checkCardID(String cardID) {
    return cardID != null;
  }
  
  /**
   * Returns the default when no jar directory or config file is found. Otherwise it returns the
   * TerminalFactoryClass property, which is null if the property is absent. It also returns null
   * after any exception; initTerminals maps null to the default.
   */
  private static String getTerminalFactoryName() {
    String root = getRootDir();
    if (root == null) {
      return DEFAULT_TERMINALS_FACTORY;  
    }
    try {
      File file = new File(root + "/config.properties");
      if (!file.exists()) {
        return DEFAULT_TERMINALS_FACTORY;  
      }
      Properties config = new Properties();
      FileInputStream in = new FileInputStream(file);
      try {
        config.load(in);
      } finally {
        in.close();
      }
      return config.getProperty("TerminalFactoryClass");
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
  
  /**
   * Gives the directory of the last ".jar" entry on the class path, "." if that entry has no
   * separator, or null if there is none. On Unix, "lib/a.jar:tool/b.jar" gives "tool".
   */
  private static String getRootDir() {
    String classPath = System.getProperty("java.class.path");
    String[] elements = classPath.split(File.pathSeparator);
    String jarLocation = null;
    for (String element : elements) {
      if (element.indexOf(".jar") != -1) {
        element = element.replace('/', File.separatorChar);
        if (element.indexOf(File.separator) != -1) {
          jarLocation = element.substring(0, element.lastIndexOf(File.separator));
        } else {
          jarLocation = ".";
        }
      }
    }
    return jarLocation;
  }

}
