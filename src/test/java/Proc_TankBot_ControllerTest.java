import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.*;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;
import processing.serial.Serial;

// Runs the sketch as the program does, connected to one end of a socat pseudo-terminal pair; the test
// plays the board on the other end. Only Processing's final System.exit() is kept from ending the run.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class Proc_TankBot_ControllerTest {

  static final int LEFT = PApplet.LEFT, RIGHT = PApplet.RIGHT;
  static Path dir;
  static Process socat;
  static FileOutputStream board;
  static Serial port;
  static final StringBuffer sent = new StringBuffer(); // what reached the board
  static volatile boolean exited;
  static Proc_TankBot_Controller sketch = new Proc_TankBot_Controller() {
    @Override
    public void exitActual() {
      exited = true;
    }
  };
  static String startCOM, startTx;
  static int startPnt;
  static String[] startList;

  @BeforeAll
  static void start() throws Exception {
    dir = Files.createTempDirectory("tankbot");
    socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir.resolve("sketch"),
        "pty,raw,echo=0,link=" + dir.resolve("board")).inheritIO().start();
    for (int zT = 0; zT < 100 && !Files.exists(dir.resolve("board")); zT++) Thread.sleep(20);
    board = new FileOutputStream(dir.resolve("board").toFile());
    FileInputStream zIn = new FileInputStream(dir.resolve("board").toFile());
    Thread zReader = new Thread(() -> {
      byte[] zB = new byte[256];
      try {
        for (int zN; (zN = zIn.read(zB)) > 0; ) sent.append(new String(zB, 0, zN));
      } catch (Exception e) {
      }
    });
    zReader.setDaemon(true);
    zReader.start();
    startList = Serial.list();
    PApplet.runSketch(new String[] {"Proc_TankBot_Controller"}, sketch);
    frames(3);
    startCOM = sketch.msgCOM;
    startPnt = sketch.comPnt;
    startTx = sketch.msgTx;
  }

  @AfterAll
  static void stop() {
    socat.destroy();
  }

  @BeforeEach
  void reset() throws Exception {
    connect();
    click(1000, 45, LEFT); // RESET
    expectSent("!");
  }

  // Opens the test's port for the sketch as getCOMPort() does, after closing whatever it holds
  static void connect() throws Exception {
    if (sketch.comFlag > 0 && sketch.usbPort == port) return;
    click(176, 460, RIGHT);
    port = new Serial(sketch, dir.resolve("sketch").toString(), 115200);
    sketch.usbPort = port;
    sketch.msgCOM = dir.resolve("sketch").toString();
    sketch.comFlag = 1;
  }

  static void frames(int zN) throws InterruptedException {
    int zF = sketch.frameCount + zN;
    for (int zT = 0; zT < 3000 && sketch.frameCount < zF; zT++) Thread.sleep(10);
  }

  static void mouse(int zAction, int zX, int zY, int zButton) {
    sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), zAction, 0, zX, zY, zButton, 1));
  }

  static void press(int zX, int zY, int zButton) throws InterruptedException {
    mouse(MouseEvent.MOVE, zX, zY, 0);
    mouse(MouseEvent.PRESS, zX, zY, zButton);
    frames(2);
  }

  static void release(int zX, int zY) throws InterruptedException {
    mouse(MouseEvent.RELEASE, zX, zY, LEFT);
    frames(2);
  }

  static void click(int zX, int zY, int zButton) throws InterruptedException {
    press(zX, zY, zButton);
    release(zX, zY);
  }

  static void drag(int zX0, int zX1, int zY) throws InterruptedException {
    press(zX0, zY, LEFT);
    mouse(MouseEvent.DRAG, zX1, zY, LEFT);
    release(zX1, zY);
  }

  static void shift(int zAction) throws InterruptedException {
    sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), zAction, 0, (char) PApplet.CODED, PApplet.SHIFT, false));
    frames(2);
  }

  static void boardSends(String zS) throws Exception {
    board.write(zS.getBytes());
    board.flush();
    Thread.sleep(200);
  }

  // Waits for the board to receive zS, then forgets what it received
  static void expectSent(String zS) throws InterruptedException {
    for (int zT = 0; zT < 200 && sent.indexOf(zS) < 0; zT++) Thread.sleep(10);
    assertTrue(sent.indexOf(zS) >= 0, "board received \"" + sent + "\", not \"" + zS + "\"");
    sent.setLength(0);
  }

  static void expectNothingSent() throws InterruptedException {
    Thread.sleep(300);
    assertEquals("", sent.toString());
  }

  // *************************************************

  @Test
  void startLoadsBackgroundOpensPortFromListAndSendsSE() {
    assertEquals(sketch.width, sketch.img.width);
    assertEquals(sketch.height, sketch.img.height);
    if (startList.length == 0) assertEquals("- NA -", startCOM);
    else assertTrue(startCOM.equals(startList[startPnt]) || startCOM.equals("-Error-"), startCOM);
    assertEquals("SE.", startTx);
  }

  @Test
  void portRightClickClosesAndLeftClickOpensNextInList() throws Exception {
    click(40, 111, LEFT);
    expectSent("PT0.PV255.PT1.PV255.");
    click(176, 460, RIGHT);
    assertEquals("----", sketch.msgCOM);
    assertEquals("COM Port Closed", sketch.msgTx);
    assertEquals(0, sketch.comFlag);
    assertFalse(sketch.Ch_En[0] || sketch.Ch_En[1]);
    connect();
    int zNext = sketch.comPnt + 1;
    click(176, 460, LEFT);
    String[] zList = Serial.list();
    if (zList.length == 0) assertEquals("- NA -", sketch.msgCOM);
    else {
      assertEquals(zNext < zList.length ? zNext : 0, sketch.comPnt);
      assertTrue(sketch.msgCOM.equals(zList[sketch.comPnt]) || sketch.msgCOM.equals("-Error-"), sketch.msgCOM);
    }
    click(40, 111, LEFT);
    expectNothingSent(); // the test's port was closed
  }

  @Test
  void enableClickSendsPairAndHoldSetsEveryChannel() throws Exception {
    click(40, 111, LEFT);
    assertTrue(sketch.Ch_En[0] && sketch.Ch_En[1]);
    expectSent("PT0.PV255.PT1.PV255.");
    press(40, 206, LEFT);
    Thread.sleep(1300);
    release(40, 206);
    for (int zC = 0; zC < 6; zC++) assertTrue(sketch.Ch_En[zC], "channel " + zC);
    expectSent("PT2.PV255.PT3.PV255.PT3.PV255.PT2.PV255.ST0.SV1500.ST1.SV1500.");
  }

  @Test
  void sliderDragSetsValueBetweenLimits() throws Exception {
    click(40, 111, LEFT);
    expectSent("PT0.PV255.PT1.PV255.");
    drag(564, 316, 111); // knob from 812 to 564, half way
    assertEquals(127, sketch.servoVal[0]);
    expectSent("PT0.PV127.");
    click(40, 351, LEFT);
    expectSent("ST0.SV1500.");
    drag(600, 2000, 351); // past the end: the upper limit
    assertEquals(2400, sketch.servoVal[4]);
    expectSent("ST0.SV2400.");
  }

  @Test
  void valueButtonsStepFiveWithShiftRepeatAndSendOnlyWhenEnabled() throws Exception {
    click(288, 111, LEFT);
    assertEquals(254, sketch.servoVal[0]);
    expectNothingSent();
    click(40, 111, LEFT);
    expectSent("PT0.PV254.PT1.PV255.");
    click(839, 111, LEFT);
    expectSent("PT0.PV255.");
    shift(KeyEvent.PRESS);
    click(288, 111, LEFT);
    shift(KeyEvent.RELEASE);
    assertEquals(250, sketch.servoVal[0]);
    expectSent("PT0.PV250.");
    press(288, 111, LEFT);
    Thread.sleep(1000);
    release(288, 111);
    assertTrue(sketch.servoVal[0] < 247, "value " + sketch.servoVal[0]);
  }

  @Test
  void lowerLimitButtonsSendLimit() throws Exception {
    click(40, 111, LEFT);
    sent.setLength(0);
    click(264, 111, LEFT);
    assertEquals(1, sketch.servoVLL[0]);
    expectSent("PT0.PL1.");
    click(40, 351, LEFT);
    click(264, 351, LEFT);
    click(181, 351, LEFT);
    assertEquals(600, sketch.servoVLL[4]);
    expectSent("ST0.SV1500.ST0.SL601.ST0.SL600.");
  }

  @Test
  void upperLimitButtonsSendLimit() throws Exception {
    click(40, 111, LEFT);
    sent.setLength(0);
    click(864, 111, LEFT);
    assertEquals(254, sketch.servoVUL[0]);
    assertEquals(254, sketch.servoVal[0]);
    click(948, 111, LEFT);
    expectSent("PT0.PU254.PT0.PU255.");
    click(40, 400, LEFT);
    click(864, 400, LEFT);
    click(948, 400, LEFT);
    assertEquals(2400, sketch.servoVUL[5]);
    expectSent("ST1.SV1500.ST1.SU2399.ST1.SU2400.");
  }

  @Test
  void limitFieldsSetFromSliderOrDefault() throws Exception {
    click(40, 111, LEFT);
    click(288, 111, LEFT);
    sent.setLength(0);
    click(222, 111, LEFT);
    assertEquals(254, sketch.servoVLL[0]);
    expectSent("PT0.PL254.");
    click(222, 111, RIGHT);
    assertEquals(0, sketch.servoVLL[0]);
    expectSent("PT0.PL0.");
    click(40, 351, LEFT);
    click(907, 351, LEFT);
    assertEquals(1500, sketch.servoVUL[4]);
    expectSent("ST0.SV1500.ST0.SU1500.");
    click(907, 351, RIGHT);
    assertEquals(2400, sketch.servoVUL[4]);
    click(222, 351, RIGHT);
    assertEquals(600, sketch.servoVLL[4]);
    expectSent("ST0.SU2400.ST0.SL600.");
    click(907, 111, RIGHT);
    expectSent("PT0.PU255.");
  }

  @Test
  void resetRestoresDefaultsAndDisablesAll() throws Exception {
    click(40, 111, LEFT);
    click(288, 111, LEFT);
    click(222, 111, LEFT);
    click(1000, 45, LEFT);
    assertFalse(sketch.Ch_En[0] || sketch.Ch_En[1]);
    assertEquals(255, sketch.servoVal[0]);
    assertEquals(0, sketch.servoVLL[0]);
    expectSent("!");
  }

  @Test
  void receivedLineShowsInRxField() throws Exception {
    PrintStream zOut = System.out;
    ByteArrayOutputStream zConsole = new ByteArrayOutputStream();
    System.setOut(new PrintStream(zConsole, true));
    try {
      boardSends("PT0.PV255.\n");
    } finally {
      System.setOut(zOut);
    }
    assertEquals("PT0.PV255.\n", zConsole.toString());
    assertEquals("PT0.PV255.\n", sketch.msgRx);
    boardSends("abcdefghijklmnopqrstuvwxyz\n");
    assertEquals("abcdefghijklmnopqrst", sketch.msgRx);
  }

  @Test
  void rxFieldWaitsForLineAndSkipsBoardReports() throws Exception {
    String zShown = sketch.msgRx;
    boardSends("OK.");
    assertEquals(zShown, sketch.msgRx); // nothing shown before the LF
    boardSends("\n");
    assertEquals("OK.\n", sketch.msgRx);
    for (String zLine : new String[] {"#F12\n", "?R1\n", "?U2\n"}) {
      boardSends(zLine);
      assertEquals("OK.\n", sketch.msgRx, zLine);
    }
  }

  @Test
  void helpLineFollowsMouse() throws Exception {
    mouse(MouseEvent.MOVE, 1000, 45, 0);
    frames(2);
    assertEquals("Click to send RESET command.", sketch.Help$);
    mouse(MouseEvent.MOVE, 40, 400, 0);
    frames(2);
    assertEquals("Click to toggle channel 5 enable.", sketch.Help$);
  }

  @Test
  void cornerClickTogglesCoordinates() throws Exception {
    click(5, 5, LEFT);
    assertEquals(1, sketch.mON);
    mouse(MouseEvent.MOVE, 300, 200, 0);
    frames(3);
    assertEquals(300, sketch.mXL);
    assertEquals(200, sketch.mYL);
    click(5, 5, LEFT);
    assertEquals(0, sketch.mON);
  }

  @Test
  void enablePairsMotorChannelsOnly() throws Exception {
    click(40, 254, LEFT);
    assertTrue(sketch.Ch_En[2] && sketch.Ch_En[3]);
    expectSent("PT3.PV255.PT2.PV255.");
    click(40, 351, LEFT);
    assertTrue(sketch.Ch_En[4]);
    assertFalse(sketch.Ch_En[5]);
    expectSent("ST0.SV1500.");
    click(40, 351, LEFT);
    assertFalse(sketch.Ch_En[4]);
    expectNothingSent();
  }

  @Test
  void sliderSnapsToOffOrOnWhilePairStandsAtPartValue() throws Exception {
    click(40, 111, LEFT);
    drag(812, 564, 159); // channel 1 to a part value
    expectSent("PT1.PV127.");
    drag(812, 400, 111); // channel 0 toward 43: snaps to 0
    assertEquals(0, sketch.servoVal[0]);
    expectSent("PT0.PV0.");
    drag(316, 600, 111); // toward 146: snaps to 255
    assertEquals(255, sketch.servoVal[0]);
    expectSent("PT0.PV255.");
  }

  @Test
  void limitsAndValuesStayInRange() throws Exception {
    click(839, 111, LEFT);
    assertEquals(255, sketch.servoVal[0]);
    click(264, 351, LEFT);
    shift(KeyEvent.PRESS);
    click(181, 351, LEFT);
    shift(KeyEvent.RELEASE);
    assertEquals(600, sketch.servoVLL[4]);
    drag(812, 322, 111); // value 3
    click(907, 111, LEFT);
    assertEquals(3, sketch.servoVUL[0]);
    shift(KeyEvent.PRESS);
    click(864, 111, LEFT);
    shift(KeyEvent.RELEASE);
    assertEquals(1, sketch.servoVUL[0]);
    assertEquals(0, sketch.servoVLL[0]);
    assertEquals(1, sketch.servoVal[0]);
  }

  @Test
  @Order(Integer.MAX_VALUE)
  void escapeSendsXXThenEnds() throws Exception {
    sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, (char) PApplet.ESC, 27, false));
    expectSent("XX.");
    for (int zT = 0; zT < 200 && !exited; zT++) Thread.sleep(10);
    assertTrue(exited);
  }

}
