package com.belrario.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nikhaldimann.inieditor.IniEditor;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * 在 Xvfb 下打开 MainApp，像用户一样填写、勾选并点击。两个网站由 stubs/ListingSites.java（127.0.0.1:80）
 * 替身，pom 里 surefire 的 -Djdk.net.hosts.file=stubs/hosts 把它们的主机名指向本机。
 */
public class MainAppTest {
    private static Process sites;
    private MainApp app;
    private File downloads;

    @BeforeClass
    public static void startSites() throws Exception {
        if (!listening()) {
            sites = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ListingSites.java")
                    .inheritIO().start();
            for (int i = 0; i < 150 && !listening(); i++) {
                Thread.sleep(100);
            }
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket("127.0.0.1", 80)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @AfterClass
    public static void stopSites() {
        if (sites != null) {
            sites.destroy();
        }
    }

    @Before
    public void openApp() throws Exception {
        EventQueue.invokeAndWait(() -> app = new MainApp());
        downloads = Files.createTempDirectory("pictures").toFile();
        MainApp.picDownFile = downloads.getPath();
    }

    @After
    public void closeApp() {
        app.dispose();
    }

    @Test
    public void soufunDownloadsEachPhotoOfTheMatchingListings() throws Exception {
        // 深圳 百花园 二室 精装：替身数据里两套，3 + 2 张图；另有一个没有地址的链接，跳过它，程序不能退出
        assertEquals(null, download("百花园", "搜房帮"));
        assertEquals(5, photos("百花园_2室_精装"));
    }

    @Test
    public void anjukeDownloadsEachPhotoOfTheEstateAndRoomCount() throws Exception {
        // 安居客只按小区名和室数搜索：三套二室，3 + 2 + 4 张图。有的房源链接不带 ?参数，
        // 有的 propPic 里没有 img（视频）或 img 没有 src：都要照样抓取其余的图片
        assertEquals(null, download("百花园", "安居客"));
        assertEquals(9, photos("百花园_2室_精装"));
    }

    @Test
    public void cityChoice() throws Exception {
        JComboBox<?> city = find(app, JComboBox.class, c -> "深圳".equals(((JComboBox<?>) c).getItemAt(0)));
        AbstractButton anjuke = button("安居客");
        city.setSelectedIndex(5);
        assertFalse(anjuke.isEnabled());
        city.setSelectedIndex(1);
        assertTrue(anjuke.isEnabled());
        // 东莞没有这个小区
        assertEquals("没任何图片，是不是选错城市了？！", download("百花园", "搜房帮"));
        assertEquals("dg", MainApp.soufunCity);
        city.setSelectedIndex(0);
        assertEquals(null, download("百花园"));
        assertEquals("sz", MainApp.soufunCity);
        assertEquals("shenzhen", MainApp.AnjukeCity);
        assertEquals(5, photos("百花园_2室_精装"));
    }

    @Test
    public void inputChecks() throws Exception {
        assertEquals("小区名还没有输入哦！", download("  ", "搜房帮"));
        button("搜房帮").setSelected(false);
        assertEquals("至少得选择一个网站下载！", download("百花园"));
        assertEquals(0, downloads.list().length);
    }

    @Test
    public void watermarkToolStartsWithoutWaitingForIt() throws Exception {
        JLabel label = find(app, JLabel.class, c -> "去水印工具".equals(((JLabel) c).getText()));
        // 替身 Inpaint.exe 像真的工具一样一直开着：点击要立即返回，不能等它关闭
        Thread click = new Thread(() -> label.getMouseListeners()[0].mouseClicked(null));
        click.start();
        click.join(2000);
        assertFalse(click.isAlive());
        assertTrue(ProcessHandle.current().children().anyMatch(p -> p.info().commandLine().orElse("").contains("Inpaint.exe")));
    }

    @Test
    public void choosingTheFolderWritesConfigIni() throws Exception {
        byte[] config = Files.readAllBytes(Paths.get("bin/config.ini"));
        File chosen = Files.createTempDirectory("chosen").toFile();
        try {
            for (int round = 0; round < 2; round++) {
                if (round == 1) {
                    // 再来一次：没有 config.ini 时启动（picDownFile 为 null），选目录后写出 config.ini
                    Files.delete(Paths.get("bin/config.ini"));
                    app.dispose();
                    EventQueue.invokeAndWait(() -> app = new MainApp());
                }
                JLabel label = find(app, JLabel.class, c -> ((JLabel) c).getText().startsWith("图片存放目录:"));
                answer(() -> {
                    for (MouseListener l : label.getMouseListeners()) {
                        l.mouseClicked(null);
                    }
                }, dialog -> {
                    JFileChooser chooser = find(dialog, JFileChooser.class, c -> true);
                    chooser.setSelectedFile(chosen);
                    chooser.approveSelection();
                });
                IniEditor ini = new IniEditor();
                ini.load(new File("bin/config.ini"));
                assertEquals(chosen.getPath(), ini.get("downloadfile", "path"));
                assertEquals(chosen.getPath(), MainApp.picDownFile);
            }
        } finally {
            Files.write(Paths.get("bin/config.ini"), config);
        }
    }

    /** 填小区名、勾选网站后点击下载图片，等下载结束；返回弹出的提示（没有提示时为 null） */
    private String download(String name, String... sites) throws Exception {
        find(app, JTextField.class, c -> true).setText(name);
        for (String site : sites) {
            button(site).setSelected(true);
        }
        String[] message = {null};
        long[] click = {0};
        answer(() -> {
            try {
                long start = System.currentTimeMillis();
                EventQueue.invokeAndWait(() -> button("下载图片").doClick(0));
                click[0] = System.currentTimeMillis() - start;
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (thread.getName().equals("下载图片")) {
                        thread.join();
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, dialog -> message[0] = (String) find(dialog, JOptionPane.class, c -> true).getMessage());
        // 抓取和下载不在事件线程里，窗口不卡
        assertTrue(click[0] < 1000);
        return message[0];
    }

    /** 在另一线程执行 action；它弹出的模态对话框交给 reply 处理后关闭 */
    private static void answer(Runnable action, Consumer<JDialog> reply) throws Exception {
        Thread thread = new Thread(action);
        thread.start();
        while (thread.isAlive()) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    EventQueue.invokeAndWait(() -> {
                        reply.accept((JDialog) window);
                        window.dispose();
                    });
                }
            }
            thread.join(50);
        }
    }

    /** 子目录里的 .jpg 文件数 */
    private int photos(String folder) {
        String[] names = new File(downloads, folder).list((d, n) -> n.endsWith(".jpg"));
        return names == null ? 0 : names.length;
    }

    private AbstractButton button(String text) {
        return find(app, AbstractButton.class, c -> text.equals(((AbstractButton) c).getText()));
    }

    private static <T extends Component> T find(Container root, Class<T> type, Predicate<Component> match) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && match.test(c)) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
