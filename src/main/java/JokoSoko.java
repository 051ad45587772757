/*
 * Runs a Sokoban-style puzzle game on a MIDP phone. At first start a loader thread builds every
 * menu, form and command, then creates a splash canvas that later switches to the main list. A
 * single commandAction routes each command by comparing the source displayable and the command
 * against fields, and moves between screens through currentScreen and display. Scores persist as
 * ten two-byte records, one per difficulty, read at load time into the static bestSteps array.
 * Forum actions build query strings on baseUrl, which the connection list sets, and hand them to
 * the canvas's shared downloader; some paths send a text message before they continue.
 */
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Registers itself as the command listener on the lists and forms it builds, so the navigation for
 * those screens is decided in commandAction.
 */
public class JokoSoko extends MIDlet implements CommandListener {
    /**
     * Zero-based page index for the forum post listing. Requests send currentPage + 1, so index 0
     * asks the server for page=1.
     */
    int currentPage = 0;
    TextField userNameField;
    TextField messageField;
    final static boolean DEBUG = true;
    /**
     * Static so that the nested splash canvas and the static showAlert can reach it. It stays null
     * until the loader thread sets it and is cleared by destroyApp; startApp checks it to tell a
     * first start from a resume.
     */
    public static Display display;
    /**
     * Screen to restore on resume. startApp shows it when display is already set, and pauseApp
     * refreshes it from the display.
     */
    Displayable currentScreen;
    /**
     * Where the help form's back command leads. It is set to mainMenu or gameScreen just before
     * help is shown.
     */
    Displayable returnScreen;
    Form loadingForm;
    Form helpForm;
    Form aboutForm;
    Form smsForm;
    Form payForm;
    Form forumForm;
    Form submitForm;
    SplashCanvas splashCanvas;
    SokobanCanvas gameScreen;

    private Thread loaderThread;
    Gauge progressGauge;
    boolean loaded;

    Command helpCommand;
    private Command soundToggleCommand;
    private Command cancelCommand;
    Command okCommand;
    Command exitCommand;
    private Command infoCommand;
    /**
     * Both paging commands share type OK and priority 0, so commandAction tells them apart only by
     * object identity.
     */
    Command nextPageCommand = new Command("下一页", Command.OK, 0);
    Command prevPageCommand = new Command("上一页", Command.OK, 0);
    Command backCommand;
    Command continueCommand;
    Command sendCommand = new Command("发送", Command.OK, 0);
    private Command soundOnCommand;
    private Command soundOffCommand;

    List mainMenu;
    List difficultyList;
    List forumList;
    List connectionList;
    /**
     * Field initializers read the canvas's static label array, so that class is initialized before
     * these forms are built.
     */
    Form postsForm = new Form(SokobanCanvas.forumMenuItems[1]);
    Form composeForm = new Form(SokobanCanvas.forumMenuItems[2]);
    /**
     * The order and text here must match the literal comparisons in the connectionList branch of
     * commandAction.
     */
    String[] connectionTypes = new String[]{
            "CNNET连接方式",
            "CNWAP连接方式"
    };
    /**
     * commandAction matches these entries by exact text, so renaming one here without changing the
     * comparison makes that entry do nothing.
     */
    String[] forumSections = new String[]{
            "论坛公告",
            "游戏论坛",
            "发表言论",
            "论坛精华"
    };
    /**
     * commandAction identifies choices by string, not index. The sound entry is rewritten in
     * place, and this array's length (7) is compared with the list size to detect whether the
     * continue entry has been inserted at the top.
     */
    String[] menuItems = new String[]{
            "新的游戏",
            "游戏难度",
            "高分榜",
            "声音 开",
            "游戏帮助",
            "游戏关于",
            "游戏论坛"
    };
    /**
     * Row i of the list maps to difficulty i + 1.
     */
    String[] difficultyNames = new String[]{
            "难度 1",
            "难度 2",
            "难度 3",
            "难度 4",
            "难度 5",
            "难度 6",
            "难度 7",
            "难度 8",
            "难度 9",
            "难度 10"
    };
    /**
     * Current difficulty in the range 1 to 10. It starts at 1 and changes only through the
     * difficulty list after unlocking.
     */
    private byte difficulty;
    /**
     * Best step count per difficulty, stored at index difficulty - 1. When loadScores seeds a
     * fresh store, every slot is set to 9999.
     */
    public static int[] bestSteps = new int[10];
    static Image[] smileyImages;
    /**
     * Instance initializers call getAppProperty on the descriptor attributes; a missing attribute
     * returns null, which shows up as the text null in the concatenated strings.
     */
    final String versionText = "版本号 " + getAppProperty("MIDlet-Version");
    final String appName = getAppProperty("MIDlet-Name");
    final String splashPath = "/JokoSokoSplash.png";
    final String appDescription = getAppProperty("MIDlet-Description");
    final String titleText = appName + ", " + "版本号： " + getAppProperty("MIDlet-Version");
    final String helpText =
            getAppProperty("MIDlet-Description") + " " +
            "按方向键的上/下/左/右键来控制搬运工把箱子推到目的地。 " +
            "目的地已经被标示出来，上面画有深色的矩形。 " +
            "需要被移动的箱子是蓝色的。它们只能被“推”到目的地." +
            "如果箱子被推到了目的地上，标示会变成“X”。" +
            "粉色的箱子也可以被推动，但是把它推到目的地是无效的。";
    final String scoreText =
            " 努力了半天，你想看一下你的成绩在网络上的排名情况吗？ " +
            "按确定键将你的成绩发送到网上。 " +
            "短信资费标准：1元/条。";
    final String smsPayText =
            " 你现在还不能选择其他难度," +
            "按确定键发送短信,使你有机会提前体验其他难度！" +
            "短信资费：1元/条。";
    final String separator = " ";

    /**
     * Gates the difficulty list. Until a pay-form message succeeds, OK on the list opens payForm
     * instead of changing difficulty. The flag is held only in memory for this run.
     */
    private boolean difficultyUnlocked = false;
    final static String FORUM_ID = "4";
    /**
     * Prefix of every forum request. It is empty until a row of the connection list sets it, just
     * before the forum list opens.
     */
    static String baseUrl = "";

    public JokoSoko() {
        difficulty = 1;
        try {
            //载入夸张人脸
            smileyImages = new Image[8];
            smileyImages[0] = Image.createImage("/smily_u1.png");
            smileyImages[1] = Image.createImage("/smily_r1.png");
            smileyImages[2] = Image.createImage("/smily_l1.png");
            smileyImages[3] = Image.createImage("/smily_d1.png");

            smileyImages[4] = Image.createImage("/smily_u2.png");
            smileyImages[5] = Image.createImage("/smily_r2.png");
            smileyImages[6] = Image.createImage("/smily_l2.png");
            smileyImages[7] = Image.createImage("/smily_d2.png");
        } catch (IOException ex) {
        }

    }

    public boolean sendSms(String phoneNumber, String message) {
        MessageConnection con = null;
        boolean sent = true;
        try {
            String address = "sms://" + phoneNumber;
            con = (MessageConnection) Connector.open(address);
            TextMessage tmsg = (TextMessage) con.newMessage(MessageConnection.TEXT_MESSAGE);
            tmsg.setAddress(address);
            tmsg.setPayloadText(message);
            con.send(tmsg);
        } catch (Throwable t) {
            sent = false;
        }

        if (con != null) {
            try {
                con.close();
                return sent;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Dispatch is by identity: first the source displayable, then the command. Branch order
     * matters, because the generic okCommand branch sends any OK that an earlier
     * displayable-specific branch did not handle back to mainMenu.
     */
    public void commandAction(Command command, Displayable displayable) {
        //发送短信
        if (command == exitCommand && displayable == mainMenu) {
            currentScreen = smsForm;
            display.setCurrent(currentScreen);
        }

        if (displayable == mainMenu) {

            // A new game inserts the continue entry at index 0 only once. While the list size
            // still equals menuItems.length (7), no insert has happened yet; afterwards the size
            // is 8.
            if (mainMenu.getString(mainMenu.getSelectedIndex()).equals("新的游戏") && command != exitCommand) {
                if (mainMenu.size() == menuItems.length) {
                    mainMenu.insert(0, "继续游戏", null);
                }
                gameScreen.loadLevel(difficulty);
                currentScreen = gameScreen;
                display.setCurrent(currentScreen);

            } else if (mainMenu.getString(mainMenu.getSelectedIndex()).equals("继续游戏") && command != exitCommand) {
                currentScreen = gameScreen;   //继续游戏
                display.setCurrent(currentScreen);

            } else if (mainMenu.getString(mainMenu.getSelectedIndex()).equals("游戏难度") && command != exitCommand) {
                currentScreen = difficultyList; //游戏难度
                // List indexes are zero-based, so difficulty 3 highlights row 2.
                difficultyList.setSelectedIndex(difficulty - 1, true);
                display.setCurrent(currentScreen);

            } else if (mainMenu.getString(mainMenu.getSelectedIndex()).equals("高分榜") && command != exitCommand) {   //高分榜
                // Builds ten lines, one per difficulty. An unplayed level 1 seeded by loadScores
                // reads 难度 1 : 9999 步. The alert returns to mainMenu after 4000 ms or when
                // dismissed.
                String text = "";
                for (int i = 1; i < 11; i++) {
                    text += "难度 " + i + " : " + bestSteps[i - 1] + " 步";
                    if (i < 10) {
                        text += "\n";
                    }
                }
                Alert a = new Alert("高分榜:", text, null, AlertType.INFO);
                a.setTimeout(4000);
                display.setCurrent(a, mainMenu);

            } else if (mainMenu.getString(mainMenu.getSelectedIndex()).equals("游戏帮助") && command != exitCommand) { //游戏帮助
                returnScreen = mainMenu;
                currentScreen = helpForm;
                display.setCurrent(currentScreen);

            } else if (mainMenu.getString(mainMenu.getSelectedIndex()).equals("游戏关于") && command != exitCommand) {   //游戏关于
                currentScreen = aboutForm;
                display.setCurrent(currentScreen);

            } else if (mainMenu.getString(mainMenu.getSelectedIndex()).equals("声音 开") && command != exitCommand) {
                gameScreen.soundOn = false;
                if (mainMenu.size() == menuItems.length) {
                    mainMenu.set(3, "声音 关", null);
                } else {
                    mainMenu.set(4, "声音 关", null);
                }
            } else if (mainMenu.getString(mainMenu.getSelectedIndex()).equals("声音 关") && command != exitCommand) {
                gameScreen.soundOn = true;
                if (mainMenu.size() == menuItems.length) {
                    mainMenu.set(3, "声音 开", null);
                } else {
                    mainMenu.set(4, "声音 开", null);
                }

            } else if (mainMenu.getString(mainMenu.getSelectedIndex()).equals("游戏论坛") && command != exitCommand) {   //游戏论坛
                currentScreen = connectionList;
                display.setCurrent(currentScreen);
            }
        } else if (displayable == connectionList) {
            // Back returns to mainMenu. Choosing either connection type sets baseUrl and then
            // opens the forum list.
            if (command == backCommand) {
                currentScreen = mainMenu;
                display.setCurrent(currentScreen);
            } else if (connectionList.getString(connectionList.getSelectedIndex()).equals(
                    "CNNET连接方式") && command != backCommand) {
                // cnnet
                baseUrl = "http://forum.example:8080/jhxq/RC?";
                currentScreen = forumList;
                display.setCurrent(currentScreen);
            } else if (connectionList.getString(connectionList.getSelectedIndex()).equals(
                    "CNWAP连接方式") && command != backCommand) {
                // cnwap
                baseUrl = "http://10.0.0.172:80/jhxq/RC?";
                currentScreen = forumList;
                display.setCurrent(currentScreen);
            }
        } else if (displayable == forumList) {
            if (command == backCommand) {
                currentScreen = mainMenu;
                display.setCurrent(currentScreen);
            } else if (forumList.getString(forumList.getSelectedIndex()).equals(
                    "论坛公告") && command != backCommand) {
                // 获取论坛公告
                SokobanCanvas.loadState = SokobanCanvas.stateReading;
                SokobanCanvas.netClient.download(
                        (baseUrl + "c=getNotify&j=1").trim());

                currentScreen = mainMenu;
                display.setCurrent(currentScreen);
            } else if (forumList.getString(forumList.getSelectedIndex()).equals("游戏论坛") && command != backCommand) {
                // 获取当前论坛的文章(全部文章)
                currentPage = 0;
                SokobanCanvas.loadState = SokobanCanvas.stateReceiving;
                SokobanCanvas.netClient.download(
                        (baseUrl + "c=getMSG&j=" + FORUM_ID + "&type=0&rc=5&page=1").trim());

                currentScreen = mainMenu;
                display.setCurrent(currentScreen);
            } else if (forumList.getString(forumList.getSelectedIndex()).equals("发表言论") && command != backCommand) {
                // Posting opens a freshly built compose form. The request is made only when that
                // form's send command passes validation.
                showComposeForm();
            } else if (forumList.getString(forumList.getSelectedIndex()).equals("论坛精华") && command != backCommand) {
                // 获取当前论坛的文章(精华文章)
                currentPage = 0;
                SokobanCanvas.loadState = SokobanCanvas.stateReceiving;
                // The digest query uses j=1 and type=1, rather than FORUM_ID and type=0 as the
                // full listing does.
                SokobanCanvas.netClient.download(
                        (baseUrl + "c=getMSG&j=1&type=1&rc=5&page=1").trim());

                currentScreen = mainMenu;
                display.setCurrent(currentScreen);
            }
        } else if (displayable == difficultyList && command == okCommand) {
            // While locked, OK always shows payForm whatever row is selected. Once unlocked, row i
            // becomes difficulty i + 1; for example, row 4 gives difficulty 5.
            if (difficultyUnlocked) {
                difficulty = (byte) (difficultyList.getSelectedIndex() + 1);
                display.setCurrent(mainMenu);
            } else {
                currentScreen = payForm;
                display.setCurrent(currentScreen);
            }
        } else if (displayable == helpForm && command == backCommand) {
            // returnScreen decides whether help leads back to the menu or into the running game.
            currentScreen = returnScreen;
            display.setCurrent(currentScreen);
        } else if (displayable == aboutForm && command == backCommand) {
            currentScreen = mainMenu;
            display.setCurrent(currentScreen);
        } else if (command == okCommand) {
            currentScreen = mainMenu;
            display.setCurrent(currentScreen);
        } else if (displayable == gameScreen) {
            if (command == helpCommand) {
                returnScreen = gameScreen;
                currentScreen = helpForm;
                display.setCurrent(currentScreen);
            } else if (command == backCommand) {
                currentScreen = mainMenu;
                display.setCurrent(currentScreen);
            }
        } else if (displayable == submitForm) {
            // Back strips the form's two commands and deletes menu index 0, the slot where the
            // new-game branch puts the continue entry, before returning to the menu.
            if (command == backCommand) {
                submitForm.removeCommand(continueCommand);
                submitForm.removeCommand(backCommand);
                mainMenu.delete(0); // remove "继续游戏" menu item
                currentScreen = mainMenu;
                display.setCurrent(currentScreen);
            } else if (command == continueCommand) {

                // Advancing requires the message to go through; on failure the player lands on
                // mainMenu. Levels wrap: level 10 is reset to 0, so the pre-increment loads level
                // 1, while level 3 loads level 4.
                if (sendSms("10000000", "SMS_CODE_PLACEHOLDER_1,GoodLuck!")) {
                    if (gameScreen.level >= 10) {
                        gameScreen.level = 0;
                    }
                    submitForm.removeCommand(continueCommand);
                    submitForm.removeCommand(backCommand);
                    gameScreen.loadLevel(++gameScreen.level);
                    currentScreen = gameScreen;
                    display.setCurrent(currentScreen);
                } else {
                    currentScreen = mainMenu;
                    display.setCurrent(currentScreen);
                }
            }
        } else if (displayable == smsForm) {
            if (command == exitCommand) {
                quit();
            } else if (command == continueCommand) {
                // Quits only after a successful send. A failed send leaves smsForm showing, where
                // exit still quits.
                if (sendSms("10000000", "SMS_CODE_PLACEHOLDER_2" + bestSteps + "i" + "0" + "i" + "0")) {
                    quit();
                }
            }

        } else if (displayable == payForm) {
            if (command == backCommand) {
                currentScreen = mainMenu;
                display.setCurrent(currentScreen);
            } else if (command == continueCommand) {
                // On success the difficulty list reopens, and difficultyUnlocked stays true for
                // the rest of this run.
                if (sendSms("10000000", "SMS_CODE_PLACEHOLDER_1,GoodLuck!")) {
                    currentScreen = difficultyList;
                    display.setCurrent(currentScreen);
                    difficultyUnlocked = true;
                }
            }
        } else if (displayable == composeForm) {
            if (command == backCommand) {
                currentScreen = mainMenu;
                display.setCurrent(currentScreen);
            } else if (command == sendCommand) {
                // Null, empty and whitespace-only fields all produce the same warning. Only values
                // that are non-empty after trimming are posted, and the untrimmed strings are the
                // ones sent.
                if (userNameField.getString() == null || messageField.getString() == null) {
                    showAlert("注意", "请将内容填写完整！", null, AlertType.WARNING);
                } else if (userNameField.getString().trim().length() > 0 && messageField.getString().trim().length() > 0) {
                    postMessage(userNameField.getString(), messageField.getString());
                    currentScreen = mainMenu;
                    display.setCurrent(currentScreen);
                } else {
                    showAlert("注意", "请将内容填写完整！", null, AlertType.WARNING);
                }
            }
        } else if (displayable == postsForm) {
            if (command == backCommand) {
                currentScreen = mainMenu;
                display.setCurrent(currentScreen);
            } else if (command == nextPageCommand) {
                // 下一页：
                currentPage++;
                SokobanCanvas.loadState = SokobanCanvas.stateReceiving;
                SokobanCanvas.netClient.download(
                        (baseUrl + "c=getMSG&j=" + FORUM_ID + "&type=0&rc=5&page=" + (currentPage + 1)).trim());
                System.out.println("currentPage=" + currentPage);
                currentScreen = mainMenu;
                display.setCurrent(currentScreen);
            } else if (command == prevPageCommand) {
                // 上一页：
                currentPage = Math.max(currentPage - 1, 0);
                SokobanCanvas.loadState = SokobanCanvas.stateReceiving;
                SokobanCanvas.netClient.download(
                        (baseUrl + "c=getMSG&j=" + FORUM_ID + "&type=0&rc=5&page=" + (currentPage + 1)).trim());

                currentScreen = mainMenu;
                display.setCurrent(currentScreen);
            }
        } else if (command == soundOnCommand) {
            gameScreen.soundOn = true;
            mainMenu.removeCommand(soundOnCommand);
            mainMenu.removeCommand(helpCommand);
            mainMenu.removeCommand(infoCommand);
            mainMenu.addCommand(soundOffCommand);
            mainMenu.addCommand(helpCommand);
            mainMenu.addCommand(infoCommand);

        } else if (command == soundOffCommand) {
            gameScreen.soundOn = false;
            mainMenu.removeCommand(soundOffCommand);
            mainMenu.removeCommand(helpCommand);
            mainMenu.removeCommand(infoCommand);
            mainMenu.addCommand(soundOnCommand);
            mainMenu.addCommand(helpCommand);
            mainMenu.addCommand(infoCommand);
        }
    }

    /**
     * Unlike showAlert, this alert always returns to mainMenu once the given timeout in
     * milliseconds expires.
     */
    public void showTimedAlert(String alertText, int timeout) {
        Alert a = new Alert("", alertText, null, AlertType.INFO);
        a.setTimeout(timeout);
        display.setCurrent(a, mainMenu);
    }

    /**
     * On the first start display is null, so the UI is built on a separate thread while a loading
     * form with a gauge is shown. On later calls, such as after pauseApp, the saved currentScreen
     * is shown again.
     */
    public void startApp() {
        if (display == null) {
            loaderThread = new Thread() {

                public void run() {
                    try {
                        //initialize some vars
                        display = Display.getDisplay(JokoSoko.this);
                        // show loading screen
                        loadingForm = new Form("载入中...");
                        currentScreen = loadingForm;
                        progressGauge = new Gauge("请稍后", false, 5, 0);
                        loadingForm.append(progressGauge);
                        progressGauge.setValue(0);
                        display.setCurrent(loadingForm);
                        //construct all commands
                        exitCommand = new Command("退出", Command.EXIT, 2);
                        okCommand = new Command("确定", Command.OK, 4);
                        helpCommand = new Command("帮助", Command.HELP, 5);
                        continueCommand = new Command("继续", Command.SCREEN, 1);
                        backCommand = new Command("返回", Command.BACK, 2);
                        loaded = true;
                        // Scores load before the menu exists, so bestSteps is filled before the
                        // high-score item can read it.
                        loadScores();
                        progressGauge.setValue(1);
                        //create menu
                        mainMenu = new List(appName, List.IMPLICIT, menuItems, null);
                        mainMenu.addCommand(exitCommand);
                        mainMenu.setCommandListener(JokoSoko.this);

                        //create difficulty list
                        difficultyList = new List("选择难度", List.IMPLICIT, difficultyNames, null);
                        difficultyList.addCommand(okCommand);
                        difficultyList.setCommandListener(JokoSoko.this);
                        //create Games forum list
                        forumList = new List("游戏论坛", List.IMPLICIT, forumSections, null);
                        forumList.addCommand(backCommand);
                        forumList.addCommand(okCommand);
                        forumList.setCommandListener(JokoSoko.this);
                        //connection type
                        connectionList = new List("选择连接方式", List.IMPLICIT, connectionTypes, null);
                        connectionList.addCommand(backCommand);
                        connectionList.addCommand(okCommand);
                        connectionList.setCommandListener(JokoSoko.this);

                        progressGauge.setValue(2);
                        //initialize submit form
                        submitForm = new Form(appName);
                        submitForm.setCommandListener(JokoSoko.this);
                        // The game canvas receives this MIDlet so that it can reach the fields and
                        // methods here.
                        gameScreen = new SokobanCanvas(JokoSoko.this);
                        progressGauge.setValue(3);
                        //initialize about screen
                        aboutForm = new Form("游戏关于");
                        aboutForm.append(titleText);
                        aboutForm.addCommand(backCommand);
                        aboutForm.setCommandListener(JokoSoko.this);
                        progressGauge.setValue(4);
                        helpForm = new Form("游戏帮助");
                        helpForm.append(helpText);
                        helpForm.addCommand(backCommand);
                        helpForm.setCommandListener(JokoSoko.this);
                        progressGauge.setValue(5);

                        //initialize sms form
                        smsForm = new Form("发送短信");
                        smsForm.append(scoreText);
                        smsForm.addCommand(exitCommand);
                        smsForm.addCommand(continueCommand);
                        smsForm.setCommandListener(JokoSoko.this);
                        progressGauge.setValue(6);

                        payForm = new Form("发送短信");
                        payForm.append(smsPayText);
                        payForm.addCommand(backCommand);
                        payForm.addCommand(continueCommand);
                        payForm.setCommandListener(JokoSoko.this);
                        progressGauge.setValue(7);

                        forumForm = new Form("游戏论坛");
                        forumForm.addCommand(backCommand);
                        forumForm.addCommand(continueCommand);
                        forumForm.setCommandListener(JokoSoko.this);
                        progressGauge.setValue(8);

                        // Set before the splash is built so that dismissing the splash shows
                        // mainMenu. The SplashCanvas constructor makes itself current, so it is
                        // created last, after display has been assigned.
                        currentScreen = mainMenu;
                        splashCanvas = new SplashCanvas(JokoSoko.this);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            loaderThread.start();
        } else {
            display.setCurrent(currentScreen);
        }
    }

    /**
     * Post message to the forum.
     *
     * @param userName user's nick name
     * @param msg message to post.
     */
    public void postMessage(String userName, String msg) {
        SokobanCanvas.loadState = SokobanCanvas.stateSending;
        SokobanCanvas.netClient.download(
                (baseUrl + "c=sendMSG&j=" + FORUM_ID + "&uname=" + DataDownloader.urlEncode(userName) + "&msg=" + DataDownloader.urlEncode(msg)).trim());
    }

    /**
     * Initialize/show compose a post form.
     */
    public void showComposeForm() {
        // Clears the form and builds new, empty text fields each time, so earlier input is
        // discarded. Adding commands already on the form has no further effect in MIDP, so a
        // reused form keeps one of each.
        composeForm.deleteAll();
        // The name is limited to 10 characters with the URL input constraint; the message allows
        // 128 characters of any input.
        userNameField = new TextField(SokobanCanvas.postLabels[0], "", 10, TextField.URL);
        messageField = new TextField(SokobanCanvas.postLabels[1], "", 128, TextField.ANY);
        composeForm.append(userNameField);
        composeForm.append(messageField);
        composeForm.addCommand(backCommand);
        composeForm.addCommand(sendCommand);
        composeForm.setCommandListener(this);
        currentScreen = composeForm;
        display.setCurrent(currentScreen);
    }

    /**
     * Show posted posts.
     *
     * @param posts Posted posts (delimited by '|').
     */
    public void showPosts(String posts) {
        posts = posts.replace('|', '\n');
        String[] wrappedText = SokobanCanvas.wrapText(posts, 999999);
        postsForm.deleteAll();
        for (int i = 0; i < wrappedText.length; i++) {
            postsForm.append(wrappedText[i] + '\n');
            if (i % 2 == 1) {
                postsForm.append("------------------------\n");
            }
        }
        postsForm.addCommand(backCommand);
        postsForm.addCommand(nextPageCommand);
        postsForm.addCommand(prevPageCommand);
        postsForm.setCommandListener(this);
        currentScreen = postsForm;
        display.setCurrent(currentScreen);
    }

    public void pauseApp() {
        // If the main menu is current, nothing changes. Otherwise currentScreen takes whatever is
        // showing, so startApp can restore it on resume.
        if (currentScreen != mainMenu) {
            // pause the game
            currentScreen = display.getCurrent();
        }
    }

    /**
     * Releases references through destroyApp before telling the platform that the MIDlet has
     * ended.
     */
    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }

    public void destroyApp(boolean unconditional) {

        // Clearing display is what startApp tests, so a later start would rebuild the UI through
        // the loader thread.
        display = null;
        currentScreen = null;
        helpForm = null;
        aboutForm = null;
        mainMenu = null;
        loadingForm = null;
        smsForm = null;
        payForm = null;
        forumForm = null;
        smileyImages = null;
        progressGauge = null;
        helpCommand = null;
        continueCommand = null;
        okCommand = null;
        exitCommand = null;
        backCommand = null;
        soundToggleCommand = null;
        infoCommand = null;
        gameScreen = null;
        splashCanvas = null;
        loaderThread = null;
    }

    /**
     * Packs a score into two bytes in base 100, after capping it at 9999. For example, 1234 gives
     * {12, 34}, and 12000 is capped to {99, 99}. Both bytes stay within 0–99 for non-negative
     * input.
     */
    static byte[] encodeScore(int score) {
        if (score > 9999) {
            score = 9999;
        }
        byte[] buf = new byte[2];
        buf[0] = (byte) (score / 100);
        buf[1] = (byte) (score % 100);
        return buf;
    }

    /**
     * Opens the store or creates it. Exactly ten records means a usable table: record ids 1 to 10
     * hold difficulties 1 to 10, each decoded as buf[0] * 100 + buf[1] (for example, {12, 34}
     * gives 1234). Any other count deletes a non-empty store and seeds ten 9999 entries. If
     * opening fails, the method returns and bestSteps keeps its current values.
     */
    final void loadScores() {
        RecordStore rs = null;

        try {
            rs = RecordStore.openRecordStore("高分榜", true);
        } catch (RecordStoreFullException e) {
            return;
        } catch (RecordStoreNotFoundException e) {
            return;
        } catch (RecordStoreException e) {
            return;
        }

        try {

            if (rs.getNumRecords() == 10) {
                for (int i = 1; i < 11; i++) {
                    byte[] buf = rs.getRecord(i);
                    bestSteps[i - 1] = (buf[0] * 100 + buf[1]);
                }
            } else {
                if (rs.getNumRecords() > 0) {
                    deleteScores();
                }
                // Opens the store by name again after the delete, so that the new records go into
                // a store with ids numbered from 1.
                rs = RecordStore.openRecordStore("高分榜", true);
                for (int i = 1; i < 11; i++) {
                    byte[] buf = encodeScore(9999);
                    rs.addRecord(buf, 0, 2);
                    bestSteps[i - 1] = 9999;
                }
            }
        } catch (RecordStoreNotOpenException e) {
        } catch (RecordStoreException e) {
        }

        try {
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }


        try {
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
        try {
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Deletes high score record store.
     */
    private void deleteScores() {
        try {
            RecordStore.deleteRecordStore("高分榜");
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Show some text in an alert and revert back to current screen.
     */
    public static void showAlert(String title, String message, Image img, AlertType type) {
        display.setCurrent(new Alert(title, message, img, type));
    }

    /**
     * Full-screen canvas that shows the splash image and switches to the owner's mainMenu after
     * three seconds, or earlier on the first key or pointer press.
     */
    static class SplashCanvas extends GameCanvas {

        private Timer timer;
        private Image splashImage;
        private int splashWidth;
        private int splashHeight;
        private int imageX;
        private int imageY;
        private int imageCenterY;
        private int offset;
        private Font titleFont;
        private Font textFont;
        private final JokoSoko owner;

        /**
         * Each showing schedules a dismissal 3000 ms later, run on the Timer's background thread.
         */
        protected void showNotify() {
            timer.schedule(new SplashTask(this), 3000);
        }

        protected void keyPressed(int code) {
            dismissSplash();
        }

        protected void pointerPressed(int x, int y) {
            dismissSplash();
        }

        public void paint(Graphics g) {
            g.drawImage(splashImage, imageX, imageY, Graphics.HCENTER | Graphics.VCENTER);
        }

        /**
         * Called from the timer task and from the input handlers. Cancelling the Timer discards
         * the pending task, so an early key press does not cause a second switch.
         */
        private void dismissSplash() {
            timer.cancel();
            owner.currentScreen = owner.mainMenu;
            display.setCurrent(owner.currentScreen);
        }

        SplashCanvas(JokoSoko owner) {
            // Passing false keeps key events flowing to keyPressed, which the splash needs in
            // order to be dismissed by a key.
            super(false);

            this.owner = owner;

            setFullScreenMode(true);

            timer = new Timer();

            // Layout uses a fixed 176x208 size rather than the canvas size. x = 176 >> 1 = 88 and
            // y = 208 - 104 = 104, and paint centres the image on that point.
            splashWidth = 176;
            splashHeight = 208;
            titleFont = Font.getFont(Font.FACE_SYSTEM,
                    Font.STYLE_BOLD,
                    Font.SIZE_MEDIUM);

            textFont = Font.getFont(Font.FACE_SYSTEM,
                    Font.STYLE_PLAIN,
                    Font.SIZE_MEDIUM);

            try {
                // load the image to display
                splashImage = Image.createImage(owner.splashPath);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // draw the image on the middle of a 176x208 screen
            imageX = splashWidth >> 1;
            imageY = splashHeight - 104;
            imageCenterY = splashImage.getHeight() >> 1;

            // The canvas makes itself current at the end of construction, which relies on the
            // static display having been set.
            display.setCurrent(this);

        }

        /**
         * Runs on the Timer thread and only forwards to the canvas's dismissSplash.
         */
        private static class SplashTask extends TimerTask {

            private final SplashCanvas canvas;

            public void run() {
                canvas.dismissSplash();
            }

            private SplashTask(SplashCanvas canvas) {
                this.canvas = canvas;
            }
        }
    }
}
