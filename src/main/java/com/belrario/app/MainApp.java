/*
 * Runs a small Swing window for downloading listing photos in bulk: the user types a community
 * name and picks room count, decoration level, city and one or both source checkboxes. The
 * download button runs btnDownActionPerformed on a new background thread. That method builds one
 * search URL per site, collects image URLs from SoufunUtil and AnjukeUtil into one queue, and
 * hands the queue to DownloadPicThreadManager. It then waits for every worker to finish and opens
 * the result folder. Static fields carry shared state: picDownFile comes from config.ini or the
 * folder chooser, and soufunCity must be set before SoufunUtil runs because SoufunUtil builds its
 * house links from it.
 */
package com.belrario.app;

import com.nikhaldimann.inieditor.IniEditor;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.netbeans.lib.awtextra.AbsoluteConstraints;
import org.netbeans.lib.awtextra.AbsoluteLayout;

/**
 * 说明：室内图片批量下载工具
 */
@SuppressWarnings("serial")
public class MainApp extends javax.swing.JFrame implements ItemListener {

    /**
     * Creates new form MainApp
     */
    public MainApp() {
        initComponents();
    }

    /**
     * Initializes the form components.
     */
    @SuppressWarnings("deprecation")
	private void initComponents() {
        // Every control sits at fixed pixel coordinates in an AbsoluteLayout, so moving or adding
        // a control means choosing new x/y values by hand.
        setResizable(false);
        btnDown = new javax.swing.JButton();
        editAreaName = new javax.swing.JTextField();
        labAreaName = new javax.swing.JLabel();
        itemRoom = new javax.swing.JComboBox();
        itemInterior = new javax.swing.JComboBox();
        checkSoufun = new javax.swing.JCheckBox();
        checkAnjuke = new javax.swing.JCheckBox();
        itemCity = new javax.swing.JComboBox();
        labLogo = new javax.swing.JLabel();
        labelDefaultFile = new javax.swing.JLabel();
        inpaint = new JLabel();
        course = new JLabel();

        setLocationRelativeTo(null);
        setTitle("蓝天室内图片下载器");
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        getContentPane().setLayout(new org.netbeans.lib.awtextra.AbsoluteLayout());

        btnDown.setText("下载图片");
        btnDown.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(final java.awt.event.ActionEvent evt) {
                // 抓取和下载在后台线程里进行，窗口不会卡住
                new Thread(new Runnable() {
                    public void run() {
                        btnDownActionPerformed(evt);
                    }
                }, "下载图片").start();
            }
        });
        getContentPane().add(btnDown, new org.netbeans.lib.awtextra.AbsoluteConstraints(260, 170, -1, -1));
        getContentPane().add(editAreaName, new org.netbeans.lib.awtextra.AbsoluteConstraints(60, 130, 170, -1));

        labAreaName.setText("小区名：");
        getContentPane().add(labAreaName, new org.netbeans.lib.awtextra.AbsoluteConstraints(10, 130, -1, -1));

        itemRoom.setModel(new javax.swing.DefaultComboBoxModel(new String[]{"一室", "二室", "三室", "四室", "五室"}));
        // Index 1 selects 二室, so with no change the search uses room = 2.
        itemRoom.setSelectedIndex(1);
        getContentPane().add(itemRoom, new org.netbeans.lib.awtextra.AbsoluteConstraints(240, 130, -1, -1));

        itemInterior.setModel(new javax.swing.DefaultComboBoxModel(new String[]{"毛坯", "简装", "精装", "豪装"}));
        // Index 2 selects 精装, which btnDownActionPerformed turns into interior = 3.
        itemInterior.setSelectedIndex(2);
        getContentPane().add(itemInterior, new org.netbeans.lib.awtextra.AbsoluteConstraints(300, 130, -1, -1));

        checkSoufun.setText("搜房帮");
        getContentPane().add(checkSoufun, new org.netbeans.lib.awtextra.AbsoluteConstraints(100, 170, -1, -1));

        checkAnjuke.setText("安居客");
        getContentPane().add(checkAnjuke, new org.netbeans.lib.awtextra.AbsoluteConstraints(170, 170, -1, -1));

        // The order of these six cities must match the switch cases 0 to 5 in
        // btnDownActionPerformed and the index 5 test in itemStateChanged.
        itemCity.setModel(new javax.swing.DefaultComboBoxModel(new String[]{"深圳", "东莞", "惠州", "珠海", "中山", "江门"}));
        getContentPane().add(itemCity, new org.netbeans.lib.awtextra.AbsoluteConstraints(30, 170, -1, -1));
        itemCity.addItemListener(this);

        labLogo.setIcon(new javax.swing.ImageIcon(MainApp.class.getResource("/brand_pic_02.gif"))); // NOI18N
        getContentPane().add(labLogo, new org.netbeans.lib.awtextra.AbsoluteConstraints(0, 0, -1, -1));
        labLogo.addMouseListener(new MouseAdapter() {
        	public void mouseClicked(MouseEvent e) {
        		try
        		{
        			Runtime.getRuntime().exec("cmd.exe /c start http://www.picture-tool.example");
        		}catch(Exception ex)
        		{
        			ex.printStackTrace();
        		}
        	}
		});
        
        ini = new IniEditor();
		try {
			// The path is relative to the working directory; a load failure is only printed, and
			// the editor stays empty.
			ini.load(new File("./bin/config.ini"));
		} catch (IOException e2) {
			e2.printStackTrace();
		}
        course.setText("教程");
        getContentPane().add(course, new AbsoluteConstraints(350, 220, -1, -1));
        course.addMouseListener(new MouseAdapter() {
        	public void mouseClicked(MouseEvent e) {
        		Runtime rt = Runtime.getRuntime();
                try {
                    // cmd's start launches notepad and returns at once, so waitFor only waits for
                    // cmd and does not hold this click handler until notepad closes.
                    Process proc = rt.exec("cmd /c start notepad .\\help.txt");
                    proc.waitFor();
                } catch (IOException e1) {
                    e1.printStackTrace();						
                } catch (InterruptedException e2) {
                    e2.printStackTrace();						
                }
			}
		});
        inpaint.setText("去水印工具");
        getContentPane().add(inpaint, new AbsoluteConstraints(270, 220, -1, -1));
        inpaint.addMouseListener(new MouseAdapter() {
        	public void mouseClicked(MouseEvent e) {
        		Runtime rt = Runtime.getRuntime();
                try {
                    // 工具开着自己的窗口，不在这里等它关闭
                    rt.exec("Inpaint.exe");
                } catch (IOException e1) {
                    e1.printStackTrace();						
                }
			}
		});
        // Replaces the empty-string initializer; the label and every later download use this
        // value.
        picDownFile = ini.get("downloadfile", "path");
        labelDefaultFile.setText("图片存放目录:"+picDownFile);
        getContentPane().add(labelDefaultFile, new AbsoluteConstraints(10, 200, -1, -1));
        labelDefaultFile.addMouseListener(new MouseAdapter() {
        	public void mouseClicked(MouseEvent e) {
        		JFileChooser chooser = new JFileChooser();
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                // The dialog's return code is ignored; getSelectedFile below decides whether
                // anything was chosen.
                chooser.showOpenDialog(null);
                //取消选择时没有选中的目录
                File selected = chooser.getSelectedFile();
                String path = selected == null ? null : selected.getPath();
                // picDownFile is null when config.ini is missing or has no path.
                if(path!=null && !path.equals(picDownFile))
                {
                	picDownFile = path;
                	System.out.println(path);
                	labelDefaultFile.setText("图片下载目录:"+picDownFile);
                	ini.addSection("downloadfile");//config.ini 缺失时加上这一节，已有时不变
                	ini.set("downloadfile", "path", picDownFile);
                	try {
						// Saves to the same file that was loaded, so the chosen folder is used
						// again on the next start.
						ini.save(new File("./bin/config.ini"));
					} catch (IOException e1) {
						e1.printStackTrace();
					}
                }
			}
		});
        pack();
    }
    
    /**
     * Field initializers run before the constructor body, so this null is set first and the
     * IniEditor made in initComponents is not overwritten.
     */
    IniEditor ini = null;
    
    private javax.swing.JButton btnDown;
    private javax.swing.JCheckBox checkAnjuke;
    private javax.swing.JCheckBox checkSoufun;
    private javax.swing.JTextField editAreaName;
    private javax.swing.JComboBox itemCity;
    private javax.swing.JComboBox itemInterior;
    private javax.swing.JComboBox itemRoom;
    private javax.swing.JLabel labLogo;
    private javax.swing.JLabel labAreaName;
    private javax.swing.JLabel labelDefaultFile;
    private JLabel inpaint;
    private JLabel course;

    /**
     * Runs on the background thread started by the button. It validates input, fills the city
     * prefixes, gathers all image URLs and blocks until the downloads end. Only after that does it
     * open the folder or report that none was found.
     */
    protected void btnDownActionPerformed(ActionEvent evt) {
        String strAreaName = editAreaName.getText().trim();
        try {
            // Only the soufun URL uses this GB2312-encoded name; website2 puts the trimmed raw
            // name in its query string.
            String encodedAreaName = URLEncoder.encode(strAreaName, "GB2312");


            // Combo indexes are zero-based and the sites count from 1, e.g. index 1 (二室) gives
            // room 2.
            int room = itemRoom.getSelectedIndex() + 1;
            int interior = itemInterior.getSelectedIndex() + 1;

            if (strAreaName.length() == 0 || strAreaName.equals("")) {
                JOptionPane.showMessageDialog(null,
                        "小区名还没有输入哦！", "温馨提示", JOptionPane.ERROR_MESSAGE);
                return;
            }

            //网站城市前缀
            switch (itemCity.getSelectedIndex()) {
                case 0:
                    AnjukeCity = "shenzhen";
                    soufunCity = "sz";
                    break;
                case 1:
                    AnjukeCity = "dg";
                    soufunCity = "dg";
                    break;
                case 2:
                    AnjukeCity = "huizhou";
                    soufunCity = "huizhou";
                    break;
                case 3:
                    AnjukeCity = "zh";
                    soufunCity = "zh";
                    break;
                case 4:
                    AnjukeCity = "zs";
                    soufunCity = "zs";
                    break;
                case 5:
                    AnjukeCity = "jm";
                    soufunCity = "jm";
                    break;
            }

            //搜房帮网址
            String website1 = "http://esf." + soufunCity + ".soufun.com/house/g2" + room + "-" + "t2" + interior + "-" + "j3" + HOUSECOUNT + "-" + "kw" + encodedAreaName + "/";
            //安居客网址
            String website2 = "http://" + AnjukeCity + ".anjuke.com/sale/rd1/?kw=" + strAreaName + "+" + itemRoom.getSelectedItem().toString();

            System.out.println(website1);
            System.out.println(website2);

            //图片保存的子目录名
            String fileName = strAreaName + "_" + room + "室_"
                    + itemInterior.getSelectedItem().toString();

            // Each side is 1 when its box is unchecked, so the AND is 1 only when both are
            // unchecked; one ticked box gives 0 and passes.
            int noneChecked = (checkSoufun.isSelected() ? 0 : 1) & (checkAnjuke.isSelected() ? 0 : 1);
            if (noneChecked != 0) {
                JOptionPane.showMessageDialog(null, "至少得选择一个网站下载！", "温馨提示", JOptionPane.ERROR_MESSAGE);
                return;
            }

            BlockingQueue<String> list = new LinkedBlockingQueue<String>();
            //加入搜房img
            if (checkSoufun.isSelected()) {
                // An exception from SoufunUtil is not caught here; it goes to the outer catch and
                // ends the whole download, and no folder opens.
                list.addAll(SoufunUtil.getAllImgListFromSoufun(website1));
            }
            //加入安居客，抓取失败时忽略
            if (checkAnjuke.isSelected()) {
                try {
                    list.addAll(AnjukeUtil.getAllImgListFromAnjuke(website2));
                } catch (Exception e) {
                }
            }
            //开始下载
            if (list != null) {
                // The constructor already starts the workers; shutdown() stops new tasks and
                // awaitTermination waits until every download has finished.
                DownloadPicThreadManager t = new DownloadPicThreadManager(list, fileName);
                // The constructor has already submitted and released every worker, so shutting
                // down here only stops new tasks; the queued ones run to the end.
                if (!t.getExe().isShutdown()) {
                    t.getExe().shutdown();
                }
                // Blocks this background thread with no practical time limit, so the folder check
                // below runs only after every download has finished or failed.
                t.getExe().awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
            }
            System.out.println("done");

            // The same picDownFile and fileName are joined with '/' in downloadPic.
            File file = new File(picDownFile + "/" + fileName);
            // downloadPic creates this folder before saving, so it is missing only if no download
            // got a response in this run or an earlier one.
            if (file.exists()) {
                openFileSystemDir(file.toString());
            } else {
                JOptionPane.showMessageDialog(null, "没任何图片，是不是选错城市了？！", "温馨提示", JOptionPane.ERROR_MESSAGE);
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openFileSystemDir(String dir) {
        System.out.println(dir);
        // The blank element fills start's window-title slot, so dir is taken as the path to open
        // in a new window.
        String[] cmdStr = {"cmd", "/c", "start", " ", dir};

        try {
            Runtime r = Runtime.getRuntime();
            r.exec(cmdStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Builds and shows the frame on the event dispatch thread.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new MainApp().setVisible(true);
            }
        });
    }

    //抓取房屋数量
    public static final Integer HOUSECOUNT = 8;
    /**
     * Read by DownloadPicThreadManager.downloadPic on worker threads, and changed by the folder
     * chooser on the event thread.
     */
    public static String picDownFile = "";
    /**
     * Set in btnDownActionPerformed before SoufunUtil runs; getLinkListFromSoufun reads it to turn
     * each relative house link into a full URL.
     */
    public static String soufunCity = "sz";
    public static String AnjukeCity = "shenzhen";



    @Override
    public void itemStateChanged(ItemEvent e) {
        // The matching DESELECTED event of the old item is ignored.
        if(e.getStateChange() == ItemEvent.SELECTED)
        { // 选中 则执行
        	// Index 5 is 江门, the only city for which the Anjuke box is disabled. Disabling does
        	// not clear a tick already set.
        	if(itemCity.getSelectedIndex() == 5)
        	{
        		checkAnjuke.setEnabled(false);
        	}else
        	{
        		checkAnjuke.setEnabled(true);
        	}
        }
    }
}
