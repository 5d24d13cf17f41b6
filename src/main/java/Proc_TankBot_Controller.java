/*
 * Runs a Processing window that drives six channels over a serial port: four channels in pairs (0
 * with 1, 2 with 3) ranged by default from servoLL to servoUL, and two channels (4, 5) ranged 600
 * to 2400. mouseMoved picks the target channel from the pointer's Y. The press and repeat handlers
 * change that channel's value, limits or enable flag and queue text commands such as "PT0.PV128."
 * through usbPortWrite. draw() flushes the queue every usbInt ms, at most usbPW characters at a
 * time, and repaints only when drawFlag is set, so each state change also sets drawFlag.
 * serialEvent gathers incoming text up to a line feed for the Rx field. comFlag, set only by a
 * successful port open, gates most sending and value drawing.
 */
import processing.core.PApplet;
import processing.core.PImage;
import processing.serial.Serial;

public class Proc_TankBot_Controller extends PApplet {

/**
 * Opened by getCOMPort; only used while comFlag is above zero.
 */
Serial usbPort;

boolean AngMode = false;

/**
 * Background colour that drawTxtCtrField paints behind centred text.
 */
int BB = 255;
int BG = 255;
int BR = 255;

/**
 * Number of enabled channels, recomputed by countChannels.
 */
int Ch_Cnt = 0;
/**
 * 1 while a port is open, 0 otherwise.
 */
int comFlag = 0;
int comListLength = 0;
String comName = "";
/**
 * Index into Serial.list() of the last port tried; getCOMPort advances it on each call, so
 * repeated left-clicks cycle through the ports.
 */
int comPnt = 0;
String CopyData = "";
String  CR = "\r\n";

/**
 * Incoming serial text gathered until a line feed arrives.
 */
String data = "";
boolean data_loaded = false;
/**
 * Nonzero asks draw() for a full repaint on its next frame; draw() resets it to 0.
 */
int drawFlag = 1;

int Freq = 50;

String Help$ = "";
String HelpLast$ = "";
PImage img;

int index = 0;

/**
 * Milliseconds per mouse auto-repeat tick.
 */
int interval = 20;

/**
 * Pixel X range of the slider knob centre; values map linearly onto this span.
 */
int JoyX0 = 316;
int JoyX1 = 812;

int keyDwn = 0;
/**
 * While SHIFT is held, value and limit steps are 5 instead of 1.
 */
boolean keySHIFT = false;

int LastVal;
/**
 * Character code of the line feed that ends each received line.
 */
int LF = 10;

/**
 * Ticks left until the next mouseDown repeat; 0 means no repeat.
 */
int mDwn = 0;
/**
 * Button of the last press; setLL and setUL use it to choose between taking the slider value and
 * restoring the default limit.
 */
int mB;
/**
 * Toggled by clicking the top-left 18 by 18 corner; turns the crosshair readout on.
 */
int mON;
int mX;
/**
 * Offset between the press X and the knob centre, so a drag moves the knob without jumping.
 */
int mXD;
int mY;

int memState;
String msgCh = "0";
String msgCOM = "None";
String msgRx = ".";
String msgTx = ".";

/**
 * Last crosshair position drawn, so drawMouseXY skips unchanged positions.
 */
int mXL;
int mYL;

int nextUSBms = 0;
int nextMillis = 0;
String Released$  = "25/11/2022";
String Rx$ = "";

/**
 * Previous value of the channel being changed; readXSlider compares against it to detect a real
 * change.
 */
int servoLast = 0;
/**
 * Default lower and upper limits for channels 0 to 3.
 */
int servoLL = 0;
/**
 * Channel 0 to 5 under the pointer; most handlers act on this channel.
 */
int servoTgt = 0;
int servoUL = 255;

/**
 * 1 while the slider knob is being dragged.
 */
int sliderDwn = 0;
int speedTQ = 0;

/**
 * Text colour used by the field-drawing methods.
 */
int TB = 0;
int TG = 0;
int TR = 0;

/**
 * Outgoing text waiting for usbPortOp.
 */
String usbBuff = "";
int usbLen = 0;
String usbMsg = "";

/**
 * Flush period in ms and the largest chunk sent per flush.
 */
int usbInt = 90;
int usbPW = 64;

/**
 * Per-channel arrays indexed 0 to 5: enable flag, knob pixel X, value, and lower and upper limits.
 */
boolean[] Ch_En = new boolean[6];
int[] JoyXval = new int[6];
int[] servoVal = new int[6];
int[] servoVLL = new int[6];
int[] servoVUL = new int[6];

// *************************************************

public void setup() {

  mON = 0; // Mouse screen coordinates off

  // Values and limits must exist before setXSlider derives knob positions from them.
  LoadDefArrays();

  ClearChEn();

  img = loadImage("6-Channel Controller.png");

  textSize(15);

  // comPnt starts at 0 and is advanced before use, so with three ports the second listed port
  // (index 1) is tried first; with one port it wraps back to index 0.
  getCOMPort();

  println("Ready!");

  // Queued only if the port opened; otherwise usbPortWrite empties the buffer.
  sendExpRq();

  setXSlider();

}

// *************************************************

public void draw() {

  // background(img) repaints the whole image, so every field is drawn again, with the help line
  // last.
  if (drawFlag > 0) {

    background(img);

    drawChEn();

    drawServoVal();

    drawLLMsg();

    drawULMsg();

    drawJoyX();

    drawCOMMsg();

    drawRxMsg();

    drawTxMsg();

    drawHelp();

    drawFlag = 0;

  }

  // The crosshair is drawn on top of the current frame without a full repaint.
  if (mON>0) drawMouseXY();

  if (millis() >= nextUSBms) {

    // Adding the period keeps a steady cadence.
    nextUSBms += usbInt;

    // If more than one period behind, for example after a stall, it resyncs to now plus usbInt
    // instead of firing several flushes back to back.
    if (nextUSBms<millis()) nextUSBms = millis()+usbInt;

    // With no port, queued text is dropped.
    if (comFlag > 0) usbPortOp();
    else
      usbBuff = "";

  }

  if (millis() >= nextMillis) {

    nextMillis += interval;

    if (nextMillis<millis()) nextMillis = millis() + interval;

    // mousePressed sets mDwn to 25, so the first repeat comes after 25 x 20 = 500 ms and later
    // ones every 5 x 20 = 100 ms; a press on the enable column sets 50, which gives 1 s.
    if (mDwn>0) {

      mDwn--;

      if (mDwn<1) {

        mDwn=5; // Value determines mouse repeat rate

        mouseDown();

      }
    }
  }
}

// *************************************************

public void keyPressed() {

  keyDwn = 1;

  // Only SHIFT is tracked; keyReleased clears the flag on any key release.
  if (keyCode == SHIFT) {

    keySHIFT = true;

  }
}

// *************************************************

public void keyReleased() {

  keyDwn = 0;

  keySHIFT = false;

}

// *************************************************

public void mouseDragged() {

  mX = mouseX;
  mY = mouseY;
  // Processing does not call mouseMoved during a drag, so servoTgt stays fixed on the channel that
  // was grabbed.
  if (sliderDwn>0) readXSlider(servoTgt);

}

// *************************************************

public void mouseDown() { // Repeat Actions

  // Repeats stay off while the knob is dragged.
  if (sliderDwn==1) return;

  // The two Y bands are the rows of channels 0 to 3 and of channels 4 and 5.
  if ((mY>=96 && mY<=281) || (mY>=340 && mY<=427)) {

    if (mX<=74) {
      // Holding on the enable column past the repeat delay copies the target's enable state to all
      // six channels, then mDwn = 0 ends the repeat.
      SetChEn();
      mDwn = 0; // Stop repeating after enable toggle
    }

    if (mX>=279 && mX<=299) decXSlider();

    if (mX>=828 && mX<=849) incXSlider();

    if (mX>=172 && mX<=190) setLLValDwn();
    if (mX>=255 && mX<=273) setLLValUp();
    if (mX>=856 && mX<=874) setULValDwn();
    if (mX>=940 && mX<=957) setULValUp();

  }

}

// *************************************************

public void mouseMoved() {

  mX = mouseX;
  mY = mouseY;
  // Forces a repaint so the image erases the old crosshair lines.
  if (mON>0) drawFlag = 1;
  if (mY>=96 && mY<=281) {
    // Splits 185 px into four rows of about 46 px; for example mY = 200 gives 104 * 4 / 185 = 2.
    // At mY = 281 the result 4 is clamped to 3.
    servoTgt = (mY - 96) * 4 / 185;
    if (servoTgt < 0) servoTgt = 0;
    if (servoTgt > 3) servoTgt = 3;
  } else
    if (mY>=340 && mY<=427) {
      // mY = 340 gives 3 * 2 / 90 = 0, so channel 4; mY = 383 gives 92 / 90 = 1, so channel 5; mY
      // = 427 gives 6, clamped to 5.
      servoTgt = 4 + (mY - 337) * 2/ 90;
      if (servoTgt < 4) servoTgt = 4;
      if (servoTgt > 5) servoTgt = 5;
    }
  // Recomputes the hover text on every move; a repaint follows only when it changed.
  Help_Message();

}

// *************************************************

public void mousePressed() {

  mX = mouseX;
  mY = mouseY;
  mB = mouseButton;
  // Starts the auto-repeat delay that draw() counts down.
  mDwn = 25;
  cursor(HAND);

  // Turning the crosshair off sets drawFlag so the image wipes the overlay.
  if (mX<18 && mY<18) {
    if (mON<1) mON=1;
    else {
      mON=0;
      drawFlag = 1;
    }
  }

  // Area of the RESET button.
  if (mY>=25 && mY<=66 && mX>=954 && mX<=1040) sendRESET();

  if ((mY>=96 && mY<=281) || (mY>=340 && mY<=427)) {

    if (mX<=73) {
      toggleChEn();
      // The longer delay keeps a quick click from also triggering SetChEn through mouseDown.
      mDwn = 50;
    }

    if (mX>=173 && mX<=190) setLLValDwn();
    if (mX>=256 && mX<=273) setLLValUp();

    if (mX>=278 && mX<=298) decXSlider();

    if (mX>=829 && mX<=849) incXSlider();

    // The track between the two arrow buttons; sliderDwn stops mouseDown repeats during the drag.
    if (mX>298 && mX<829) {
      sliderDwn = 1;
      // Compute slider offset so slider retains its position on the screen.
      mXD = mX - JoyXval[servoTgt];
      // Right after the offset is set, mX - mXD equals the current knob X, so the knob stays put
      // and the value is only recomputed from it.
      readXSlider(servoTgt);
    }

    if (mX>=856 && mX<=873) setULValDwn();
    if (mX>=940 && mX<=956) setULValUp();

    // The lower-limit and upper-limit fields lie between their arrow buttons.
    if (mX>190 && mX<256) setLL(); 

    if (mX>873 && mX<940) setUL(); 

  }

  // COM field: a left click moves to the next port, a right click closes the port.
  if (mX>=129 && mX<=222 && mY>=443 && mY<=475) {

    if (mouseButton == LEFT)  getCOMPort();
    else
    if (mouseButton == RIGHT) closeCOMPort();
  }
}

// *************************************************

public void mouseReleased() {

  mX = mouseX;
  mY = mouseY;
  cursor(ARROW);
  // Clearing both ends auto-repeat and any drag.
  mDwn = 0;
  sliderDwn = 0;

}

// *************************************************

public void serialEvent(Serial usbPort) {

  // Each received chunk pushes the next outgoing flush about 10 ms later.
  nextUSBms = millis() + 10; // Schedule next buffer write shortly

  // readString returns whatever bytes have arrived, so a line may come in several events; that is
  // why text is gathered in data.
  Rx$ = usbPort.readString();

  print(Rx$);

  data+=Rx$;

  // indexOf with an int searches for that character, here the line feed.
  int RxLF=data.indexOf(LF);

  if (RxLF>=0) { // Wait for LF
    // new data is in 'data' String
    if (data.indexOf("#")==0) {
      data=trim(data);
      if (data.indexOf("F")==1) {}
      else 
      if (data.indexOf("L")==1) {}
    } else 
    if (data.indexOf("R")==1) {}
    else 
    if (data.indexOf("U")==1) {}
    else {
      msgRx = data;
      // Cut to 20 characters so the text fits its field.
      if (data.length()>20) {
        msgRx = data.substring(0, 20);
      }
    }

    // data is reset whole after each line is handled.
    data="";
    drawFlag = 1;
  } // if RxLF

} // serialEvent

// *************************************************

public void drawBlankouts() {

  stroke(255, 255, 255);
  strokeWeight(1); // Thickness of stroke in pixels
  fill(255, 255, 255);

  // Paints a white box over the band near the top of the window.
  rect(438, 7, 336, 38);

} // drawBlankouts

// *************************************************

public void drawChEn() {

  // A red frame around the enable button and a bar on the right mark each enabled pair; only pairs
  // 0/1 and 2/3 get frames.
  strokeWeight(3);

  if (Ch_En[0] || Ch_En[1]) {
    noFill();
    stroke(255, 0, 0);
    rect(19, 97, 54, 89);
    rect(970, 101, 18, 80);
  }

  if (Ch_En[2] || Ch_En[3]) {
    noFill();
    stroke(255, 0, 0);
    rect(19, 191, 54, 89);
    rect(1030, 196, 18, 80);
  }

  // Restores the default black 1 px stroke for later drawing.
  stroke(0, 0, 0);
  strokeWeight(1);

}

// *************************************************

public void drawCOMMsg() {

  // The port name shows in red while closed; TR is set back to 0 afterwards so later fields stay
  // black.
  if (comFlag<1) TR = 255;
  drawTxtCtrField(msgCOM, 176, 452);
  TR = 0;

}

// *************************************************

public void drawHelp() {

  // Sets the help text to blue before drawing it.
  TR = 0;
  TG = 0;
  TB = 255;
  drawTxtCtrField(Help$, 482, 490);

}

// *************************************************

public void drawJoyX() {

  if (comFlag<1) return;

  // The knob is 32 px wide, centred on JoyXval; enabled channels are filled light red, and each
  // row has a fixed Y.
  int zXw = 16;
  stroke(0, 0, 0);
  strokeWeight(2);

  if (Ch_En[0]) fill(255, 100, 100);
  else
    fill(255, 255, 255);
  rect(JoyXval[0] - zXw, 100, zXw+zXw, 36);

  if (Ch_En[1]) fill(255, 100, 100);
  else
    fill(255, 255, 255);
  rect(JoyXval[1] - zXw, 147, zXw+zXw, 36);

  if (Ch_En[2]) fill(255, 100, 100);
  else
    fill(255, 255, 255);
  rect(JoyXval[2] - zXw, 195, zXw+zXw, 36);

  if (Ch_En[3]) fill(255, 100, 100);
  else
    fill(255, 255, 255);
  rect(JoyXval[3] - zXw, 242, zXw+zXw, 36);

  if (Ch_En[4]) fill(255, 100, 100);
  else
    fill(255, 255, 255);
  rect(JoyXval[4] - zXw, 341, zXw+zXw, 36);

  if (Ch_En[5]) fill(255, 100, 100);
  else
    fill(255, 255, 255);
  rect(JoyXval[5] - zXw, 388, zXw+zXw, 36);

}

// *************************************************

public void drawLLMsg() {

  if (comFlag<1) return;

  // Lower limits are centred at X 222, between their arrow buttons.
  int zX = 222;
  drawTxtCtrField(str(servoVLL[0]), zX, 111);
  drawTxtCtrField(str(servoVLL[1]), zX, 159);
  drawTxtCtrField(str(servoVLL[2]), zX, 206);
  drawTxtCtrField(str(servoVLL[3]), zX, 254);
  drawTxtCtrField(str(servoVLL[4]), zX, 351);
  drawTxtCtrField(str(servoVLL[5]), zX, 400);

}

// *************************************************

public void drawMouseXY() {

  // draw() calls this every frame, so it skips the work while the pointer is still.
  if (mX==mXL && mY==mYL) return;

  stroke(255, 0, 0, 128);
  strokeWeight(1);

  int zX, zY;

  line(0, mY, width-1, mY);
  line(mX, 0, mX, height-1);

  // The label flips to the left of the cursor past X 535 and above it past Y 272, about half the
  // window, so it stays on screen.
  if (mX>535) zX = mX-70;
  else
    zX = mX+6;

  if (mY>272) zY = mY-38;
  else
    zY = mY+8;

  stroke(0, 0, 0);
  fill(255, 255, 255);
  rect(zX, zY, 64, 30);
  fill(0, 0, 0);
  text("X="+mX, zX+4, zY+14);
  text("Y="+mY, zX+4, zY+28);
  mXL=mX;
  mYL=mY;

}

// *************************************************

public void drawRxMsg() {

  // Drawing a line of spaces first covers the previous, possibly longer, message with the grey
  // box.
  drawTxtField("                                                 ", 294, 452);
  drawTxtField(msgRx, 294, 452);

}

// *************************************************

public void drawServoVal() {

  if (comFlag<1) return;

  int zX = 120;
  drawTxtCtrField(str(servoVal[0]), zX, 111);
  drawTxtCtrField(str(servoVal[1]), zX, 159);
  drawTxtCtrField(str(servoVal[2]), zX, 206);
  drawTxtCtrField(str(servoVal[3]), zX, 254);
  drawTxtCtrField(str(servoVal[4]), zX, 351);
  drawTxtCtrField(str(servoVal[5]), zX, 400);

}

// *************************************************

public void drawTxtCtrField(String zM, int zX, int zY) {

  // Moves the start left by half the text width to centre it; text 30 px wide at 222 starts at
  // 207.
  zX -= (int)(textWidth(zM)/2);
  stroke(BR, BG, BB);
  fill(BR, BG, BB);
  // A box 15 px high in the background colour covers the old value before the new text is drawn.
  rect(zX, zY, textWidth(zM), 15); // (X,Y,width,height)
  fill(TR, TG, TB);
  text(zM, zX, zY+12);

}

// *************************************************

public void drawTxMsg() {

  // Spaces first erase the previous message, as in drawRxMsg.
  drawTxtField("                                             ", 613, 452);
  drawTxtField(msgTx, 613, 452);

}

// *************************************************

public void drawTxtField(String zM, int zX, int zY) {

  stroke(242, 242, 242);
  fill(242, 242, 242);
  // The grey box is 8 px wider than the text; the text is inset 4 px.
  rect(zX, zY, 8+textWidth(zM), 14); // (X,Y,width,height)
  fill(TR, TG, TB);
  text(zM, zX+4, zY+12);

}

// *************************************************

public void drawULMsg() {

  if (comFlag<1) return;

  // Upper limits are centred at X 907.
  int zX = 907;
  drawTxtCtrField(str(servoVUL[0]), zX, 111);
  drawTxtCtrField(str(servoVUL[1]), zX, 159);
  drawTxtCtrField(str(servoVUL[2]), zX, 206);
  drawTxtCtrField(str(servoVUL[3]), zX, 254);
  drawTxtCtrField(str(servoVUL[4]), zX, 351);
  drawTxtCtrField(str(servoVUL[5]), zX, 400);

}

// *************************************************

public void centreJoyX() {

  // Midpoint of the limits; for example 600 and 2400 give 1500.
  servoVal[servoTgt] = servoVLL[servoTgt] + (servoVUL[servoTgt] - servoVLL[servoTgt]) / 2;

  setSliderX();

  drawFlag = 1;

}

// *************************************************

public void centreServo() {

  centreJoyX();

  servoLast = servoVal[servoTgt];
  // Only an "SV" command is queued, with no "ST" channel prefix.
  msgTx = "SV"+str(servoVal[servoTgt])+".";
  usbPortWrite(msgTx);

}

// *************************************************

public void ClearChEn() {

  for (int zC=0; zC<6; zC++) Ch_En[zC] = false;
  Ch_Cnt=0;

}

// *************************************************

public void closeCOMPort() {

  if (comFlag>0) {

    // Pending input is cleared before the port stops.
    usbPort.clear();
    usbPort.stop();
    comFlag = 0;
    msgCOM = "----";
    drawFlag = 1;
    msgTx = "COM Port Closed";
    println(msgTx);
    // With no port, every channel is disabled.
    ClearChEn();

  }
}

// *************************************************

public void countChannels() {

  Ch_Cnt = 0;

  for (int zC=0; zC<6; zC++) {

    if (Ch_En[zC]) Ch_Cnt++;

  }
}

// *************************************************

public void decXSlider() {

  if (comFlag < 1) return;

  // Does nothing at the lower limit; otherwise steps down and clamps, so 602 with SHIFT gives 597,
  // clamped to 600.
  if (servoVal[servoTgt] > servoVLL[servoTgt]) {

    servoLast = servoVal[servoTgt];

    if (keySHIFT) servoVal[servoTgt] -=5;
    else
      servoVal[servoTgt]--;
    if (servoVal[servoTgt] < servoVLL[servoTgt]) servoVal[servoTgt] = servoVLL[servoTgt];

    setXSlider();

    // Channels 0 to 3 send "PT<n>.PV<v>."; channels 4 and 5 send "ST<n-4>.SV<v>.", so channel 5 at
    // 1500 gives "ST1.SV1500.".
    if (servoTgt < 4) msgTx = "PT"+str(servoTgt)+"."+"PV"+str(servoVal[servoTgt])+".";
    else
      msgTx = "ST"+str(servoTgt-4)+"."+"SV"+str(servoVal[servoTgt])+".";
    // The value changes locally either way; it is queued only for an enabled channel, and the ">"
    // prefix in the Tx field marks text that was sent.
    if (Ch_En[servoTgt]) {

      usbPortWrite(msgTx);
      msgTx = ">"+msgTx;

    }
    drawFlag = 1;

  } // if
}

// *************************************************

@Override
public void exit() {

  // Queues a final command and flushes it at once instead of waiting for draw(); with the port
  // closed the buffer is already empty, so usbPortOp returns early.
  usbPortWrite("XX.");
  usbPortOp();
  // Gives the port time to send before the sketch stops.
  delay(20);
  super.exit();

}

// *************************************************

public void getCOMPort() {

  // The old port is closed first, with a pause, before the next one is opened.
  if (comFlag>0) {

    closeCOMPort();
    delay(100);

  }
  comListLength=Serial.list().length;

  if (comListLength>0) {

    comPnt++;
    if (comPnt>=comListLength) comPnt=0;
    comName = Serial.list()[comPnt];
    println(comName);

    try
    {
      // Opens at 115200 baud; if opening throws, the catch leaves comFlag at 0 and shows
      // "-Error-".
      usbPort = new Serial(this, comName, 115200);
      comFlag = 1;
      msgCOM = comName;
      msgTx = "USB Connected";
      println(msgTx);
    }
    catch(Exception e)
    {
      comFlag = 0;
      msgCOM = "-Error-";
    }
  } else {

    comFlag = 0;
    // No ports are listed.
    msgCOM = "- NA -";

  } // if else

  drawFlag = 1;

}

// *************************************************

public void incXSlider() {

  if (comFlag < 1)  return;

  // Mirror of decXSlider: steps up by 1, or 5 with SHIFT, clamped at the upper limit.
  if (servoVal[servoTgt] < servoVUL[servoTgt]) {

    servoLast = servoVal[servoTgt];

    if (keySHIFT) servoVal[servoTgt] +=5;
    else
      servoVal[servoTgt]++;
    if (servoVal[servoTgt] > servoVUL[servoTgt]) servoVal[servoTgt] = servoVUL[servoTgt];

    setXSlider();

    if (servoTgt < 4) msgTx = "PT"+str(servoTgt)+"."+"PV"+str(servoVal[servoTgt])+".";
    else
      msgTx = "ST"+str(servoTgt-4)+"."+"SV"+str(servoVal[servoTgt])+".";
    if (Ch_En[servoTgt]) {

      usbPortWrite(msgTx);
      msgTx = ">"+msgTx;

    }
    drawFlag = 1;

  } // if
}

// *************************************************

public void LoadDefArrays() {

int zS;

  // Channels 0 to 3 start at 255 within servoLL..servoUL; channels 4 and 5 start centred at 1500
  // within 600..2400.
  for (zS=0; zS<4; zS++) {

    servoVal[zS] = 255;
    servoVLL[zS] = servoLL;
    servoVUL[zS] = servoUL;

  }

  for (zS=4; zS<6; zS++) {

    servoVal[zS] = 1500;
    servoVLL[zS] = 600;
    servoVUL[zS] = 2400;

  }

} // LoadDefArrays

// *************************************************

public void readXSlider(int zS) {

  if (comFlag < 1) return;

  servoLast = servoVal[zS];

  JoyXval[zS] = mX - mXD; // Apply offset to keep slider at its initial position.
  JoyXval[zS] = max(JoyXval[zS], JoyX0);
  JoyXval[zS] = min(JoyXval[zS], JoyX1);

  // Linear map from knob X to value; with limits 0 and 255 and JoyXval 564, 0 + 248 * 255 / 496 =
  // 127 in integer math.
  servoVal[zS] = servoVLL[zS] + (JoyXval[zS] - JoyX0) * (servoVUL[servoTgt] - servoVLL[servoTgt]) / (JoyX1-JoyX0);

  servoVal[zS] = max(servoVal[zS], servoVLL[zS]);
  servoVal[zS] = min(servoVal[zS], servoVUL[zS]);

  // Only a real change goes on, so a drag that does not move the value sends nothing.
  if (servoLast != servoVal[zS]) {

    if (zS<=7) {

      // While the paired motor channel is at a part value, snap this one to full off or full on
      if (zS==0 && servoVal[1]>0 && servoVal[1]<255) {

        // For example, if channel 1 sits at 100 and channel 0 is dragged to 140, channel 0 snaps
        // to 255 and its knob jumps to JoyX1.
        if (servoVal[zS]>=127) {
          servoVal[zS] = 255;
          JoyXval[zS] = JoyX1;
        }
        if (servoVal[zS]<127)  {
          servoVal[zS] = 0;
          JoyXval[zS] = JoyX0;
        }
      }
      if (zS==1 && servoVal[0]>0 && servoVal[0]<255) {

        if (servoVal[zS]>=127) {
          servoVal[zS] = 255;
          JoyXval[zS] = JoyX1;
        }
        if (servoVal[zS]<127)  {
          servoVal[zS] = 0;
          JoyXval[zS] = JoyX0;
        }
      }
      if (zS==2 && servoVal[3]>0 && servoVal[3]<255) {

        if (servoVal[zS]>=127) {
          servoVal[zS] = 255;
          JoyXval[zS] = JoyX1;
        }
        if (servoVal[zS]<127)  {
          servoVal[zS] = 0;
          JoyXval[zS] = JoyX0;
        }
      }
      if (zS==3 && servoVal[2]>0 && servoVal[2]<255) {

        if (servoVal[zS]>=127) {
          servoVal[zS] = 255;
          JoyXval[zS] = JoyX1;
        }
        if (servoVal[zS]<127)  {
          servoVal[zS] = 0;
          JoyXval[zS] = JoyX0;
        }
      }
      // Snapping can return the value to where it was, in which case nothing is sent.
      if (servoLast==servoVal[zS]) return;

      if (zS<4) msgTx = "PT"+str(zS)+"."+"PV"+str(servoVal[zS])+".";
      else
        msgTx = "ST"+str(zS-4)+"."+"SV"+str(servoVal[zS])+".";

    } // if zS<=7

    servoLast = servoVal[zS];

    if (Ch_En[zS]) {

      usbPortWrite(msgTx);
      msgTx = ">"+msgTx;

    }
    drawFlag = 1;

  } // if (servoLast != servoVal[zS])

} // readXSlider

// *************************************************

public void sendButton(String zS) {

  // Queues any given text as-is while the port is open.
  if (comFlag < 1) return;

  msgTx = zS;
  usbPortWrite(msgTx);
  drawFlag = 1;

}

// *************************************************

public void sendExpRq() {

  // Queued by setup right after the port is opened.
  msgTx = "SE.";
  usbPortWrite(msgTx);
  drawFlag = 1;

} // sendExpRq

// *************************************************

public void sendRESET() {

  // Local state goes back to defaults, with every channel disabled, before the reset command is
  // queued.
  ClearChEn();
  LoadDefArrays();
  setXSlider();

  msgTx = "!";
  usbPortWrite(msgTx);
  drawFlag = 1;

}

// *************************************************

public void sendServoVal() {

int zTgt;

  servoLast = servoVal[servoTgt];

  zTgt=0;

  // Finds the partner in the pair: 0 with 1 and 2 with 3; for channels 4 and 5 zTgt stays 0 and is
  // not used.
  if (servoTgt == 0) zTgt=1;
  if (servoTgt == 1) zTgt=0;

  if (servoTgt == 2) zTgt=3;
  if (servoTgt == 3) zTgt=2;

  if (servoTgt < 4) {

    // Sends both members of the pair; target 2 gives "PT2.PV<v2>.PT3.PV<v3>.".
    msgTx  = "PT"+str(servoTgt)+"."+"PV"+str(servoVal[servoTgt])+".";
    msgTx += "PT"+str(zTgt)+"."+"PV"+str(servoVal[zTgt])+".";

  }
  else
    msgTx = "ST"+str(servoTgt-4)+"."+"SV"+str(servoVal[servoTgt])+".";

  if (Ch_En[servoTgt]) {

    usbPortWrite(msgTx);
    msgTx = ">"+msgTx;

  }
  drawFlag = 1;

} // sendServoVal

// *************************************************

public void SetChEn() {

int zS;

  if (comFlag < 1) return;

  zS = servoTgt; // Save Tgt
  // servoTgt is the loop variable because sendServoVal reads it; the saved target is put back
  // afterwards so later clicks act on the right channel.
  for(servoTgt = 0; servoTgt < 6; servoTgt++) {

    // Every channel, including zS itself, takes zS's enable state; each channel's value is sent
    // only if it is now enabled.
    Ch_En[servoTgt] = Ch_En[zS];
    sendServoVal();

  }
  servoTgt = zS; // Restore Tgt
  drawFlag = 1;
  countChannels();

}

// *************************************************

public void setLL() {

  if (comFlag < 1) return;

  LastVal = servoVLL[servoTgt];

  // A left click takes the current value as the lower limit, kept at least one below the upper
  // limit; any other button restores the default (servoLL, or 600 for channels 4 and 5).
  if (mB==LEFT)
  {
    servoVLL[servoTgt] = servoVal[servoTgt];
    if(servoVLL[servoTgt] >= servoVUL[servoTgt]) servoVLL[servoTgt]--;
  }
  else if (servoTgt < 4)
    servoVLL[servoTgt] = servoLL;
  else
    servoVLL[servoTgt] = 600;
  // The range changed, so every knob position is recomputed.
  setXSlider();
  drawFlag = 1;

  if (servoTgt < 4)
  {
    // Limit commands use "PL" for channels 0 to 3 and "SL" for channels 4 and 5.
    msgTx = "PT"; msgTx += str(servoTgt)+"."; msgTx += "PL"+str(servoVLL[servoTgt])+".";
  }
  else
  {
    msgTx = "ST";  msgTx += str(servoTgt-4)+"."; msgTx += "SL"+str(servoVLL[servoTgt])+".";
  }
  if (Ch_En[servoTgt])
  {
    usbPortWrite(msgTx);
    msgTx = ">"+msgTx;
  }

} // setLL

// *************************************************

public void setLLValDwn() {

  if (comFlag < 1) return;

  // The floor is the default lower limit of the channel group.
  int zLL = servoLL;
  if (servoTgt>3) zLL = 600;

  if (servoVLL[servoTgt] > zLL) {

    if (keySHIFT) servoVLL[servoTgt] -= 5;
    else
      servoVLL[servoTgt]--;
    if(servoVLL[servoTgt]<zLL) servoVLL[servoTgt]=zLL;
    setXSlider();
    drawFlag = 1;

    if (servoTgt<4) {

      msgTx = "PT"; msgTx += str(servoTgt)+"."; msgTx += "PL"+str(servoVLL[servoTgt])+".";

    } else {

      msgTx = "ST";  msgTx += str(servoTgt-4)+"."; msgTx += "SL"+str(servoVLL[servoTgt])+".";

    }
    if (Ch_En[servoTgt]) {

      usbPortWrite(msgTx);
      msgTx = ">"+msgTx;
    }
  } // if
}

// *************************************************

public void setLLValUp() {

  if (comFlag < 1) return;

  int zUL = servoUL;
  if (servoTgt>3) zUL = 2400;

  if (servoVLL[servoTgt] < zUL) {

    if (keySHIFT) servoVLL[servoTgt] +=5;
    else
      servoVLL[servoTgt]++;
    if(servoTgt<4) {       

      // Capped at 254 or 2399 so the upper limit can stay one above.
      if(servoVLL[servoTgt]>254) servoVLL[servoTgt]=254;

    } else if(servoVLL[servoTgt]>2399) servoVLL[servoTgt]=2399;
    // Pushes the upper limit up and the value into the new range, so the lower limit stays below
    // the upper and the value stays between them.
    if(servoVLL[servoTgt]>=servoVUL[servoTgt]) servoVUL[servoTgt]=servoVLL[servoTgt]+1;
    if(servoVal[servoTgt]<servoVLL[servoTgt]) servoVal[servoTgt]=servoVLL[servoTgt];
    setXSlider();
    drawFlag=1;
    if(servoTgt<4) {

      msgTx = "PT"; msgTx += str(servoTgt)+"."; msgTx += "PL"+str(servoVLL[servoTgt])+".";

    } else {

      msgTx = "ST";  msgTx += str(servoTgt-4)+"."; msgTx += "SL"+str(servoVLL[servoTgt])+".";

    }
    if(Ch_En[servoTgt]) {

      usbPortWrite(msgTx);
      msgTx = ">"+msgTx;

    }
  } // if
}

// *************************************************

public void setSliderX() {

  int zX0, zX1;

  if (comFlag < 1) return;

  zX0 = 259;
  zX1 = 655;
  // Maps the target's value onto the 259 to 655 pixel span.
  JoyXval[servoTgt] = zX0 + (servoVal[servoTgt] - servoVLL[servoTgt]) * (zX1-zX0) / (servoVUL[servoTgt]-servoVLL[servoTgt]);

  drawFlag = 1;

} // setSliderX

// *************************************************

public void setUL() {

  if (comFlag < 1) return;

  LastVal = servoVUL[servoTgt];

  if (mB==LEFT) {

    servoVUL[servoTgt] = servoVal[servoTgt];
    // Keeps the upper limit strictly above the lower, so the mapping divisors stay non-zero.
    if (servoVUL[servoTgt] <= servoVLL[servoTgt]) servoVUL[servoTgt]=servoVLL[servoTgt]+1;

  }
  else if (servoTgt < 4)
    servoVUL[servoTgt] = servoUL;
  else
    servoVUL[servoTgt] = 2400;
  setXSlider();
  drawFlag=1;
  if(servoTgt<4) msgTx = "PT"+str(servoTgt)+"."+"PU"+str(servoVUL[servoTgt])+".";
  else {

    msgTx = "ST"+str(servoTgt-4)+"."; msgTx += "SU"+str(servoVUL[servoTgt])+".";

  }
  if (Ch_En[servoTgt]) {

    usbPortWrite(msgTx);
    msgTx = ">"+msgTx;

  }
} // setUL

// *************************************************

public void setULValDwn() {

  if (comFlag < 1) return;

  // Floors of 1 and 601 leave room for a lower limit of 0 or 600 one below.
  int zLL = 1;
  if(servoTgt>3) zLL = 601;

  if (servoVUL[servoTgt]>zLL) {

    if(keySHIFT) servoVUL[servoTgt] -=5;
    else
      servoVUL[servoTgt]--;
    if(servoVUL[servoTgt]<zLL) servoVUL[servoTgt]=zLL;
    // Lowering the upper limit drags the lower limit and the value down with it.
    if(servoVUL[servoTgt]<=servoVLL[servoTgt]) servoVLL[servoTgt]=servoVUL[servoTgt]-1;
    if(servoVal[servoTgt] > servoVUL[servoTgt]) servoVal[servoTgt]=servoVUL[servoTgt];
    setXSlider();
    drawFlag = 1;

    if(servoTgt<4)
      msgTx="PT"+str(servoTgt)+"."+"PU"+str(servoVUL[servoTgt])+".";
    else {

      msgTx = "ST"+str(servoTgt-4)+"."; msgTx += "SU"+str(servoVUL[servoTgt])+".";

    }
    if(Ch_En[servoTgt]) {

      usbPortWrite(msgTx);
      msgTx = ">"+msgTx;

    }
  } // if
}

// *************************************************

public void setULValUp() {

  if (comFlag < 1) return;

  // The ceiling is the default upper limit of the channel group.
  int zUL = servoUL;
  if(servoTgt>3) zUL = 2400;

  if (servoVUL[servoTgt] < zUL) {

    if(keySHIFT) servoVUL[servoTgt]+=5;
    else
      servoVUL[servoTgt]++;
    if(servoVUL[servoTgt]>zUL) servoVUL[servoTgt]=zUL;
    setXSlider();
    drawFlag = 1;
    if(servoTgt<4) msgTx="PT"+str(servoTgt)+"."+"PU"+str(servoVUL[servoTgt])+".";
    else {

      msgTx = "ST"+str(servoTgt-4)+"."; msgTx += "SU"+str(servoVUL[servoTgt])+".";

    }
    if(Ch_En[servoTgt]) {

      usbPortWrite(msgTx);
      msgTx = ">"+msgTx;

    }
  } // if
}

// *************************************************

public void setXSlider() {

int zS;

  for(zS = 0; zS < 6; zS++) {

    // For channels 4 and 5 with value 1500 in 600 to 2400: 316 + 900 * 496 / 1800 = 564. The limit
    // setters keep the upper limit above the lower, so the divisor is at least 1.
    JoyXval[zS] = JoyX0 + (servoVal[zS] - servoVLL[zS]) * (JoyX1-JoyX0) / (servoVUL[zS]-servoVLL[zS]);

  }
  drawFlag = 1;

} // setXSlider

// *************************************************

public void toggleChEn() {

  if (comFlag < 1) return;

  Ch_En[servoTgt] = !Ch_En[servoTgt];

  // The members of each pair are enabled and disabled together.
  if (servoTgt==0) Ch_En[1] = Ch_En[0];
  if (servoTgt==1) Ch_En[0] = Ch_En[1];

  if (servoTgt==2) Ch_En[3] = Ch_En[2];
  if (servoTgt==3) Ch_En[2] = Ch_En[3];

  // Sends both pair values if the channel is now enabled.
  sendServoVal();
  countChannels();
  drawFlag=1;

}

// *************************************************

public void usbPortOp() {

  usbLen = usbBuff.length();

  // An empty buffer does nothing, which makes it safe to call with no port.
  if (usbLen < 1) return;

  // Send at most usbPW characters per call
  if (usbLen<=usbPW) {

    usbPort.write(usbBuff);
    usbBuff = "";
    usbLen = 0;

  } else {

    // A 100-character buffer sends 64 characters now and the other 36 on the next flush, usbInt ms
    // later.
    usbPort.write(usbBuff.substring(0, usbPW));
    usbBuff = usbBuff.substring(usbPW, usbBuff.length());
    usbLen = usbBuff.length();

  }
}

// *************************************************

public void usbPortWrite(String zmsg) {

  // With no port, the buffer is emptied rather than grown.
  if (comFlag > 0) usbBuff += zmsg;
  else
    usbBuff = "";

}

// *************************************************

public void Help_Message() {

int zCh;

  // "-" is the fallback; later matching tests override earlier ones, so their order decides which
  // text wins.
  Help$ = "-";

  if((mX>=954) && (mX<1040) && (mY>=25) && (mY<=66)) Help$ = "Click to send RESET command.";
  if((mY>=96 && mY<=281) || (mY>=340 && mY<=427)) {
    zCh = servoTgt;

    if (mX<74)
      Help$ = "Click to toggle channel "+str(zCh)+" enable.";
    if (mX>=79 && mX<=162)
      Help$ = "Channel "+str(zCh)+" slider value.";
    if (mX>=173 && mX<=190)
      Help$ = "Click to reduce channel "+str(zCh)+" lower limit.";
    if (mX>=257 && mX<=272)
      Help$ = "Click to increase channel "+str(zCh)+" lower limit.";
    if (mX>=279 && mX<=300)
      Help$ = "Click to reduce channel "+str(zCh)+" value.";
    if (mX>=829 && mX<=849)
      Help$ = "Click to increase channel "+str(zCh)+" value.";
    if (mX>=301 && mX<=828)
      Help$ = "Click and drag slider to adjust channel "+str(zCh)+" value.";
    if (mX>=856 && mX<=874)
      Help$ = "Click to reduce channel "+str(zCh)+" upper limit.";
    if (mX>=940 && mX<=957)
      Help$ = "Click to increase channel "+str(zCh)+" upper limit.";

    if (mX>=191 && mX<=256)
      Help$ = "Channel "+str(zCh)+" lower limit. Click to set from slider.";
    if (mX>=875 && mX<=939)
      Help$ = "Channel "+str(zCh)+" upper limit. Click to set from slider.";
  }
  if (mY>=443 && mY<=475) {

    if((mX>=129) && (mX<=222)) {

      if (comFlag<1) Help$ = "USB port is disconnected. Click-left to connect.";
      else
        Help$ = "USB port is connected. Click-right to disconnect.";

    }
    if((mX>=290) && (mX<=540))  Help$ = "Messages received from USB port.";
    if((mX>=608) && (mX<=839))  Help$ = "Messages sent to the USB port.";
  }
  if((mX>=14) && (mX<=63) && (mY>=464) && (mY<=512)) {

  Help$ = "App written in Processing.   https://processing.org/";

}

  if((mX>=130) && (mX<=838) && (mY>=481) && (mY<=513)) Help$ = "Hello";
  if((mX>=923) && (mX<=1040)  && (mY>=490) && (mY<=505)) Help$ = "Author: Example Maker     Released: "+Released$;

  // Repaints only when the text changed, so mouse moves do not force a repaint each time.
  if(!Help$.equals(HelpLast$)) {

    HelpLast$ = Help$;
    drawFlag = 1;

  }
} // Help_Message

// *************************************************

public void settings() {
  // When a PApplet runs from plain Java, size() must be called in settings().
  size(1070, 544); // Dimension of Window
}

// *************************************************

public static void main(String[] passedArgs) {
  // The class name is passed so PApplet.main can start this sketch; any given arguments are
  // appended.
  String[] appletArgs = {"Proc_TankBot_Controller"};
  if (passedArgs != null) {
    PApplet.main(concat(appletArgs, passedArgs));
  } else {
    PApplet.main(appletArgs);
  }
}

}
