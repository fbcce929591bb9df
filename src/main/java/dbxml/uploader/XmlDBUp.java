/*
 * Uploads a spreadsheet, and the image and audio files its rows name, to a Tethys server, either
 * once from the command line or from a Swing window. The constructor parses POSIX-style options:
 * with -f it runs batchUpload at once and writes progress to standard output, otherwise it opens
 * XmlRPCFrame on the event thread. The window's Upload button calls post or batchUpload depending
 * on the static protocol field. batchUpload submits a job, sends each referenced image/audio file
 * through avBatch, then finishes the job with the Base64-encoded spreadsheet. uploadXMLRPC instead
 * packs everything into a single addSpreadsheet call built by package_audiovisual.
 */
package dbxml.uploader;

import com.sun.jersey.api.client.UniformInterfaceException;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.UIManager;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.codec.binary.Base64;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcClientRequestImpl;

/** 
 *  A data uploading interface for the Tethys data archive.
 *  
 *  The application uploads a spreadsheet, along with any image/audio files
 *  it references, to a Tethys server, either from the command line or
 *  through a GUI.
 */

public class XmlDBUp {	
    /**
     * Collection name that post, uploadXMLRPC and batchUpload send as the target container; the
     * GUI passes it to post as well.
     */
    final String defaultContainer = "Detections";
    /**
     * Chooses the GUI's upload route: "REST" calls post, "XML-RPC" calls batchUpload, and any
     * other value only logs an error. The match is case sensitive. Being public static, the value
     * is shared by every instance and window. The command-line path does not read it and always
     * uses batchUpload.
     */
    public static String protocol = "REST";
    
    /**
     * Either launches the GUI or performs one upload before returning. After parsing, exactly one
     * non-option argument, the server URL, must remain, or IllegalArgumentException is thrown.
     * Unknown options make the parser throw ParseException. main reports both.
     */
    public XmlDBUp(String[] args) throws ParseException, IllegalArgumentException {
    	
        CommandLine cmd = null;
        
        CommandLineParser parser = new PosixParser();
        Options opts = new Options();
        opts.addOption("s", "ssl", false, "Use SSL");
        opts.addOption("o", "overwrite", false, "Overwrite document");
        opts.addOption("i", "documentId", true, "Document id");
        opts.addOption("d", "directory", true, "Base directory for GUI");
        // Besides driving the command-line upload, -s, -o and -d also seed the GUI: the two check
        // boxes start in the matching states, and -d becomes the file chooser's start directory.
        opts.addOption("f", "file", true, "Filename to upload");
        
        cmd = parser.parse( opts, args );
        
        // getArgs keeps only what the options did not consume, so "-o -f log.xls URL" leaves just
        // the URL.
        args = cmd.getArgs();
        
        if (args.length != 1)
            throw new IllegalArgumentException("missing URL");

        final String targetURL = args[0];
        
        // If not file specified, assume we're starting a GUI
        if (! cmd.hasOption('f')) {
            // cmd is assigned twice, so it cannot be captured by the anonymous Runnable; it is
            // copied into a final local first.
            final CommandLine cmdf = cmd;
            // The frame is built on the event dispatch thread through invokeLater, so the
            // constructor returns at once while the window keeps running.
            javax.swing.SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                	XmlRPCFrame f = new XmlRPCFrame(targetURL, cmdf, XmlDBUp.this);
                    f.setTitle("Tethys Data Import");
                    f.pack();
                    f.addWindowListener(new java.awt.event.WindowAdapter() {
                        public void windowClosing(java.awt.event.WindowEvent e) {
                            // Disposing the window, rather than only hiding it, releases it so the
                            // application can end once nothing else keeps it running.
                            e.getWindow().dispose();
                        }
                    });
                    f.setVisible(true);
                }
            });
            return;
        }
        
        // FileName may Be a paths relative to base directory
        File Filename;
        // With -d, the -f name is resolved against that directory, e.g. -d data and -f a/log.xls
        // give data/a/log.xls.
        if (cmd.hasOption('d'))
            Filename = new File(cmd.getOptionValue('d'), 
            							cmd.getOptionValue('f')
            							);
        else
        	Filename = new File(cmd.getOptionValue('f'));
        
        // Without -i, the document id is the file name without its last extension; see
        // defaultDocId.
        String DocId = cmd.getOptionValue('i');
        
        if (DocId == null)
            DocId = defaultDocId(Filename);
        
        // Progress goes to standard output through a buffered writer; log flushes it after each
        // message, so lines appear as they are written.
        batchUpload(targetURL, Filename, DocId, cmd.hasOption('o'),
                new BufferedWriter(new OutputStreamWriter(System.out)));
    }

    /**
     * Starts the program; a bad command line prints its message and the usage and exits with 1.
     */
    public static void main(String[] args) {
        // When the GUI starts, the constructor returns immediately, so main ends while the event
        // thread keeps the window alive.
        try {
            new XmlDBUp(args);
        } catch (ParseException | IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.err.println("usage: XmlDBUp [-s] [-o] [-i documentId] [-d directory] [-f file] URL");
            System.exit(1);
        }
    }

    /**
     * Upload window with a URL field, a file field and chooser, overwrite and SSL check boxes,
     * Upload and Clear log buttons, and a read-only text area that receives all log output through
     * a JTextAreaWriter. The url and targetFile fields are set by listeners and read by the Upload
     * handler.
     */
    public static class XmlRPCFrame extends javax.swing.JFrame {

		private static final long serialVersionUID = 8431104564093995132L;

		private javax.swing.JPanel mainPanel;
        private javax.swing.JPanel optionPanel;
        private javax.swing.JPanel topPanel;
        private javax.swing.JPanel bottomPanel;
        private javax.swing.JPanel textAreaPanel;
        private javax.swing.JTextArea taTextResponse;
        private JTextAreaWriter log;
        /**
         * Set by the file chooser, or by pressing Enter in the file field; text typed without
         * Enter does not change it. url follows the same rule for the URL field.
         */
        private File targetFile;
        private String url;

        public XmlRPCFrame(String defaultURL, final CommandLine cmd, final XmlDBUp uploader) {

            setResizable(true);

            // laf is fixed to "native", so only the system look and feel is set here. It runs
            // before any component is created, because components pick up the look and feel that
            // is current when they are built.
            String laf = "native";
            if (laf.equalsIgnoreCase("native")) {
                setNativeLookAndFeel();
            } else if (laf.equalsIgnoreCase("motif")) {
                setMotifLookAndFeel();
            } else {
                setJavaLookAndFeel();
            }

            int StringDisplayLen = 60;
            javax.swing.JLabel lblURL = new javax.swing.JLabel("Database URL:");
            url = defaultURL;
            final javax.swing.JTextField jURL = new javax.swing.JTextField(url, StringDisplayLen);
            jURL.setToolTipText("Specify database connection");
            jURL.setEditable(true);
            jURL.addActionListener(new ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    url = jURL.getText();
                }
            });

            final javax.swing.JCheckBox cbxSecureSocketLayer = new javax.swing.JCheckBox("Use Secure Socket Layer");
            // Both check boxes start from the -s and -o options.
            cbxSecureSocketLayer.setSelected(cmd.hasOption("s"));
            final javax.swing.JCheckBox cbxOverwrite = new javax.swing.JCheckBox("Overwrite");
            cbxOverwrite.setToolTipText("Select to allow overwrite if the data already exists in the database");
            cbxOverwrite.setSelected(cmd.hasOption("o"));

            final javax.swing.JTextField tfdTargetFile = new javax.swing.JTextField(StringDisplayLen);
            tfdTargetFile.setToolTipText("Select a file to upload");
            tfdTargetFile.setEditable(true);
            tfdTargetFile.addActionListener(new ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    targetFile = new File(tfdTargetFile.getText());
                }
            });
            // The text area is read-only, so only log output appears in it; log wraps it as a
            // Writer so the shared logging methods can write into the window.
            taTextResponse = new javax.swing.JTextArea(10, 40);
            taTextResponse.setEditable(false);
            log = new JTextAreaWriter(taTextResponse);

            javax.swing.JButton btnDoUpload = new javax.swing.JButton("Upload");
            btnDoUpload.setEnabled(true);
            btnDoUpload.addActionListener(new ActionListener() {
                @Override
				public void actionPerformed(java.awt.event.ActionEvent ae) {
                    // Upload needs a readable file. The document id always comes from the file
                    // name, because the window has no field for it and ignores -i.
                    if (targetFile != null && targetFile.canRead()) {
                    	String DocId = defaultDocId(targetFile);
                    	// On the REST route, post hands the transfer to an UploadWorker; on the
                    	// XML-RPC route, batchUpload makes all of its server calls within this
                    	// handler before returning.
                    	if (protocol.compareTo("REST") == 0) {
                    		uploader.post( url, uploader.defaultContainer, DocId,
                    				targetFile,
                               		cbxOverwrite.isSelected(), log);
                    	} else if (protocol.compareTo("XML-RPC") == 0) {
                   		uploader.batchUpload(
                   				url,
                    			targetFile, DocId,
                    			cbxOverwrite.isSelected(), log);
                    	} else {
                    		log(log, "Uknown transfer protocol specified");
                    	}
                    } else {
                    	log(log, "File to be imported is not specified or is unreadable.");
                    }
                }
            });

            javax.swing.JButton btnSelectFile = new javax.swing.JButton("File:");
            btnSelectFile.addActionListener(new ActionListener() {
                @Override
				public void actionPerformed(java.awt.event.ActionEvent evt) {
                    // The chooser opens in the -d directory when one was given. The XML and
                    // spreadsheet filters are added as choices alongside the chooser's existing
                    // all-files filter.
                    JFileChooser chooser = null;
                    if (cmd.hasOption('d'))
                    	chooser = new JFileChooser(cmd.getOptionValue('d'));
                    else
                    	chooser = new JFileChooser();
                    String[] xml_ext = { "xml" }; 
                    DialogFileFilter xml_flt = new 
                        DialogFileFilter(xml_ext, "eXtended Markup Language" );
                    chooser.addChoosableFileFilter(xml_flt);
                    String[] spreadsheet_ext = { "xls", "xlsx", "csv" }; 
                    DialogFileFilter spreadsheet_flt = new 
                    		DialogFileFilter(spreadsheet_ext, 
                    				"Workbook/comma separated values" );
                    chooser.addChoosableFileFilter(spreadsheet_flt);
                    
                    // Hidden files are listed, and exactly one regular file can be picked.
                    chooser.setFileHidingEnabled(false);
                    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    chooser.setMultiSelectionEnabled(false);

                    chooser.setDialogType(JFileChooser.OPEN_DIALOG);
                    chooser.setDialogTitle("Select log sheet");
                    int result = chooser.showOpenDialog(XmlRPCFrame.this);
                    // Only an approved choice replaces targetFile and copies its path into the
                    // text field; cancelling keeps the earlier choice.
                    if (result == JFileChooser.APPROVE_OPTION) {
                        targetFile = chooser.getSelectedFile();
                        tfdTargetFile.setText(targetFile.toString());
                    }
                }
            });

            final javax.swing.JButton btnClearLog = new javax.swing.JButton("Clear log");
            // Starts disabled. The caret listener below enables it while the caret is past the
            // start of the text and disables it when the caret is back at 0, for example after the
            // log is cleared.
            btnClearLog.setEnabled(false);
            btnClearLog.addActionListener(new ActionListener() {
                @Override
				public void actionPerformed(java.awt.event.ActionEvent evt) {
                    taTextResponse.setText("");
                }
            });
            taTextResponse.addCaretListener(new javax.swing.event.CaretListener() {
                @Override
				public void caretUpdate(javax.swing.event.CaretEvent ce) {
                    if (ce.getDot() > 0) {
                        btnClearLog.setEnabled(true);
                    } else {
                        btnClearLog.setEnabled(false);
                    }
                }
            });

            // One constraints object is reused for every add. Each add takes a copy of the current
            // values, so weights, gridwidth and anchor left over from an earlier component carry
            // over unless they are reset.
            GridBagConstraints c = new GridBagConstraints();

            optionPanel = new javax.swing.JPanel();
            optionPanel.setLayout(new GridBagLayout());
            optionPanel.setBorder(
                    BorderFactory.createCompoundBorder(
                    BorderFactory.createTitledBorder("Options"),
                    BorderFactory.createEmptyBorder(5, 5, 5, 5)));

            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new java.awt.Insets(5, 5, 5, 5);
            c.gridx = 0;
            c.gridy = 0;
            optionPanel.add(cbxOverwrite, c);

            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new java.awt.Insets(5, 5, 5, 5);
            c.gridx = 1;
            c.gridy = 0;
            optionPanel.add(cbxSecureSocketLayer, c);

            topPanel = new javax.swing.JPanel();
            topPanel.setLayout(new GridBagLayout());

            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.NONE;
            c.gridx = 0;
            c.gridy = 0;
            c.insets = new java.awt.Insets(10, 5, 5, 0);
            c.weightx = 1.0;
            c.weighty = 1.0;
            topPanel.add(lblURL, c);

            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.HORIZONTAL;
            // The URL field spans five grid columns to the right of its label.
            c.gridwidth = 5;
            c.gridx = 1;
            c.gridy = 0;
            c.insets = new java.awt.Insets(5, 5, 5, 10);
            topPanel.add(jURL, c);

            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.NONE;
            c.insets = new java.awt.Insets(10, 5, 5, 0);
            c.gridwidth = 1;
            c.gridx = 0;
            c.gridy = 1;
            topPanel.add(btnSelectFile, c);

            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new java.awt.Insets(5, 5, 5, 5);
            c.gridwidth = 1;
            c.gridx = 1;
            topPanel.add(tfdTargetFile, c);

            bottomPanel = new javax.swing.JPanel();
            bottomPanel.setLayout(new GridBagLayout());

            // gridwidth and weighty are reset here because the values left over from topPanel
            // would otherwise apply to the buttons.
            c.gridwidth = 2;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.NONE;
            c.insets = new java.awt.Insets(5, 5, 5, 5);
            c.weighty = 0.0;
            c.gridx = 0;
            c.gridy = 0;
            bottomPanel.add(btnDoUpload, c);

            c.anchor = GridBagConstraints.EAST;
            c.fill = GridBagConstraints.NONE;
            c.insets = new java.awt.Insets(5, 5, 5, 5);
            c.gridx = 1;
            c.gridy = 0;
            bottomPanel.add(btnClearLog, c);

            javax.swing.JScrollPane scrPane = new javax.swing.JScrollPane(
                    taTextResponse,
                    javax.swing.JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            textAreaPanel = new javax.swing.JPanel();
            textAreaPanel.setLayout(new BorderLayout());

            textAreaPanel.setBorder(
                    BorderFactory.createCompoundBorder(
                    BorderFactory.createTitledBorder("Tethys server output"),
                    BorderFactory.createEmptyBorder(5, 5, 5, 5)));

            textAreaPanel.add(scrPane, BorderLayout.CENTER);
            // The log area sits in row 1 of bottomPanel, fills in both directions and takes the
            // extra space, so enlarging the window grows the log.
            c.weightx = 1.0;
            c.weighty = 1.0;
            c.gridx = 0;
            c.gridy = 1;
            c.fill = GridBagConstraints.BOTH;
            bottomPanel.add(textAreaPanel, c);

            mainPanel = new javax.swing.JPanel();
            mainPanel.setLayout(new GridBagLayout());
            // bottomPanel goes in row 2 with weight 1 and takes vertical growth; the weights are
            // then set to 0, so the top panel and options in rows 0 and 1 keep their preferred
            // heights.
            c.gridx = 0;
            c.gridy = 2;
            mainPanel.add(bottomPanel, c);

            c.weightx = 0.0;
            c.weighty = 0.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridy = 0;
            mainPanel.add(topPanel, c);

            c.gridy = 1;
            mainPanel.add(optionPanel, c);

            getContentPane().add(mainPanel, BorderLayout.CENTER);

        }

        /**
         * Prefixes the message with the UTC time as HH:MM:SSZ, e.g. "09:05:03Z - msg" at 09:05:03
         * UTC. While log is still null, the line goes to standard error instead.
         */
        private void appendMessage(String m) {
            Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"),
                    java.util.Locale.getDefault());
            String currentTime =
                    String.format("%02d:", now.get(Calendar.HOUR_OF_DAY))
                    + String.format("%02d:", now.get(Calendar.MINUTE))
                    + String.format("%02dZ - ", now.get(Calendar.SECOND));
            if (log == null) {
                // the look and feel is set before the log exists
                System.err.println(currentTime + m);
                return;
            }
            try {
                log.append(currentTime + m + "\n");
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
        

        /**
         * Errors are reported through appendMessage. Because the constructor calls this before log
         * is created, such errors end up on standard error.
         */
        public void setNativeLookAndFeel() {
            try {
                UIManager.setLookAndFeel(
                        UIManager.getSystemLookAndFeelClassName());
            } catch (Exception e) {
                appendMessage("Error setting native LAF: " + e.toString());
            }
        }

        public void setJavaLookAndFeel() {
            try {
                UIManager.setLookAndFeel(
                        UIManager.getCrossPlatformLookAndFeelClassName());
            } catch (Exception e) {
                appendMessage("Error setting Java LAF: " + e.toString());
            }
        }

        public void setMotifLookAndFeel() {
            try {
                UIManager.setLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
            } catch (Exception e) {
                appendMessage("Error setting Motif LAF: " + e.toString());
            }
        }

        /**
         * Java's month-name array has a thirteenth entry for calendars with thirteen months, which
         * is empty for the Gregorian calendar. When that last entry is empty, it is dropped,
         * leaving twelve names.
         */
        protected static String[] getMonthStrings() {
            String[] months = new java.text.DateFormatSymbols().getMonths();
            int lastIndex = months.length - 1;

            if (months[lastIndex] == null
                    || months[lastIndex].length() <= 0) { //last item empty
                String[] monthStrings = new String[lastIndex];
                System.arraycopy(months, 0, monthStrings, 0, lastIndex);
                return monthStrings;
            } else { //last item not empty
                return months;
            }
        }

        /**
         * Adds the label, then the spinner, to c in that order. The label is bound to the spinner
         * through setLabelFor, and the spinner is returned so the caller can read its value.
         */
        protected static JSpinner addLabeledSpinner(Container c,
                String label,
                SpinnerModel model) {
            JLabel l = new JLabel(label);
            c.add(l);

            JSpinner spinner = new JSpinner(model);
            l.setLabelFor(spinner);
            c.add(spinner);

            return spinner;
        }
    }

	/**
	 * Removes only the last extension, and only when the dot is not the first character:
	 * "site1.det.xls" becomes "site1.det", ".hidden" stays ".hidden", and "README" is unchanged.
	 */
	public static String defaultDocId(File FileName) {
		String BaseName = FileName.getName();
		int ExtIdx = BaseName.lastIndexOf('.');
		if (ExtIdx > 0)
		    BaseName = BaseName.substring(0,ExtIdx);
		return BaseName;
	}
	
    /**
     * Uses the same UTC HH:MM:SSZ prefix as the window's appendMessage, but can write to any
     * Writer.
     */
    public static void logTime(Writer out, String msg) {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"),
                java.util.Locale.getDefault());
        String currentTime =
                String.format("%02d:", now.get(Calendar.HOUR_OF_DAY))
                + String.format("%02d:", now.get(Calendar.MINUTE))
                + String.format("%02dZ - ", now.get(Calendar.SECOND));
        log(out, currentTime + msg);
    }

    /**
     * Flushes after every line so buffered writers, such as the one wrapping System.out, show
     * progress at once. An IOException prints a stack trace and is otherwise swallowed, so logging
     * never stops an upload.
     */
    public static void log(Writer out, String msg) {
	try { 
	    out.append(msg + "\n");
	    out.flush();
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    /**
     * Reads the whole file into memory, then Base64-encodes it without line breaks. The output is
     * pure ASCII, so decoding it as ASCII loses nothing. The size grows by 4/3: a 3000-byte file
     * becomes 4000 characters.
     */
    String encodeFile(File name)
    	throws FileNotFoundException, IOException {
    	
        byte[] bytes = loadFile(name);
        byte[] encoded = Base64.encodeBase64(bytes);
        String encodedData = new String(encoded, "ASCII");
        return(encodedData);
    }
    
    /**
     * A malformed URL yields null instead of an exception; every caller checks for null and logs
     * "Bad server URL".
     */
    private URL parseURL(String targetURL) {
    	URL url = null;
        try {
            url = new URL(targetURL);
        } catch (MalformedURLException e) {
        }
        return(url);
    }
    
    /**
     * REST route: parse the URL, create an UploadWorker for the server and collection, give it the
     * file and overwrite flag, then call execute. Each failure before execute is logged to logto
     * and ends the call.
     */
    public void post(String targetURL, String Collection, String DocName,
    		  File Filename, boolean overwrite, Writer logto) {
    	URL url = parseURL(targetURL);
    	if (url == null) {
	    	log(logto, "Bad server URL");
	    	return;
    	}
    	UploadWorker worker;
    	try {
    		// A URL that cannot be turned into a URI shows up here as URISyntaxException and ends
    		// the upload.
    		worker = new UploadWorker(url, Collection, logto, null, true);
    	} catch (URISyntaxException e) {
	    	log(logto, "Bad server URL (unable to conver to URI)");
	    	return;
    	}
    	
    	try {
    		// A Jersey UniformInterfaceException thrown while setting up the import is logged as a
    		// bad file name.
    		worker.SetImport(Filename, overwrite);
    	} catch (UniformInterfaceException e) {
	    	log(logto, "Bad filename");
	    	return;
    	}
    	
    	worker.execute();
    }
    

    /**
     * Single-request XML-RPC upload. addSpreadsheet receives the container, DocId, file name,
     * encoded spreadsheet and overwrite slot, followed by a flag, name and data triple for each
     * image or audio file. If any referenced file is missing, the upload ends before the request
     * is sent.
     */
    public void uploadXMLRPC(String targetURL, 
                        File Filename, String DocId,
                        boolean overwrite,
                        Writer logto) {

        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        XmlRpcClient client = new XmlRpcClient();
        
        URL url = parseURL(targetURL);
        
        if (url != null)
            config.setServerURL(url);
        else {
	    	log(logto, "Bad server URL");
	    	return;
        }
        
        client.setConfig(config);
        log(logto, "Analyzing...");
        
        String encodedContent = null;
        try {
            encodedContent = encodeFile(Filename);
        } catch (FileNotFoundException e) {
            log(logto, e.toString());
        } catch (IOException e) {
            log(logto, e.toString());
        }

        ArrayList<String> parameters = new ArrayList<String>();
        parameters.add(defaultContainer);
        parameters.add(DocId);
        parameters.add(Filename.getName());
        parameters.add( encodedContent );

        // Overwrite option, or an empty option when not overwriting
        if (overwrite) {
        	// The overwrite slot is always filled, with "-o" or an empty string, so the list
        	// always holds five entries before any image/audio triples.
        	parameters.add( "-o" );
        } else {
            parameters.add( "" );
        }
        
        //Add Image/Audio parameters to request, check if all
        //are present
        String missing = package_audiovisual(Filename, DocId, parameters);
        if (missing != null) {
        	log(logto, "Missing image/audio:\n" + missing + "End missing image/audio\n");
        	return;
        }
        
        XmlRpcClientRequestImpl request = new XmlRpcClientRequestImpl( config, "addSpreadsheet", parameters );

        String renderedContent = "";
        try {
            log(logto, "Uploading " + Filename + " to " + targetURL);
            // An XmlRpcException is logged and leaves renderedContent empty, so no Server Response
            // line follows.
            renderedContent = (String) client.execute(request);
        } catch (XmlRpcException e) {
            log(logto, e.getLocalizedMessage() );
        }
        
        if (!renderedContent.equals(""))
        	log(logto, "Server Response: " + renderedContent);
    }

    /**
     * Reads the spreadsheet with HSSF, which handles the binary .xls format. It scans the
     * Detections and AdhocDetections sheets for Image and Audio columns and appends flag, name and
     * Base64 data to params for each file found. It returns null when every file was found.
     * Otherwise it returns newline-separated relative paths, with all missing images listed before
     * missing audio, or a message if the spreadsheet cannot be opened.
     */
    private String package_audiovisual(File Filename, String DirBase, ArrayList<String> params) {
    	
        String Parent = Filename.getParent();

    	FileInputStream XlsStream = null;
    	try {
    		XlsStream = new FileInputStream(Filename);
    	} catch (FileNotFoundException e1) {
    		return("Spreadsheet " + Filename.getPath() + " not found");
        }
    	HSSFWorkbook Wkbk = null;
    	try {
    		Wkbk = new HSSFWorkbook(XlsStream);
    	} catch (IOException e1) {
    		return("Could not open " + Filename.getPath() + " as a spreadsheet");
        }
    	
    	String[] SheetNames = {"Detections",
    						   "AdhocDetections"};
    	String[] ColNames = {"Image", "Audio"};
    	// One buffer per column name, so missing images and missing audio are collected separately
    	// and joined in that order at the end.
    	StringBuffer missing[] = new StringBuffer[ColNames.length];
    	for (int i = 0; i < ColNames.length; i += 1)
    		missing[i] = new StringBuffer();
    	String[] Flags = {"-i", "-a"};
    	for (String s : SheetNames) {
    		HSSFSheet Sheet = Wkbk.getSheet(s);
    		
    		// A sheet that is absent is skipped; when both sheets exist, both contribute files.
    		if (Sheet == null)
    			continue;
    		
        	for (int type=0; type < SheetNames.length; type++) {
        		String cname = ColNames[type];
	    		// Row 0 is read as the header; the post-increment leaves r at 1, so the data scan
	    		// starts with the second row.
	    		int r = 0;
	    		int rows = Sheet.getPhysicalNumberOfRows();
	    		if (rows <= 0)
	    			continue;
	    		// locate images/audio column in the header row
	    		HSSFRow row = Sheet.getRow(r++);
	    		int c = 0;
	    		// getLastCellNum is one past the last cell index, or -1 when the row has no cells,
	    		// so c < lastcol visits every header cell. A missing header row gives 0, which
	    		// skips the search.
	    		int lastcol = row == null ? 0 : row.getLastCellNum();
	    		boolean found = false;
	    		while (! found && c < lastcol) {
	        	   	Cell cell = row.getCell(c);
	        	   	if (cell != null) {
	        	   		if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
	        	   			String header = cell.getStringCellValue();
	        	   			found = header.compareTo(cname) == 0;
	        	   		}
	        	   	}
	        	   	if (! found)
	        	   		c += 1;
	    		}
	    		// Add images/audio
	    		if (found) {
	        		// Files are looked up in a sibling directory named after DocId and the column.
	        		// For example, DocId "site1" next to data/site1.xls gives data/site1-Image for
	        		// images and data/site1-Audio for audio.
	        		String DirName = DirBase + "-" + cname;
	        		File ParentDir = new File(Parent, DirName);
	        		String flag = Flags[type];
	        		// getLastRowNum is the zero-based index of the last row, so <= includes it.
	        		// Rows that were never written come back null and are skipped.
	        		while (r <= Sheet.getLastRowNum()) {
	        			row = Sheet.getRow(r);
	        			if (row == null)
	        				{ r += 1; continue; }
	        			Cell cell = row.getCell(c);
	        			if (cell != null)
	        				if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
	        					String name = cell.getStringCellValue();
	        					// The literal "none" marks a row with no file. Cells that are not
	        					// strings, such as numbers or formulas, are ignored.
	        					if (name.compareTo("none") != 0) {
	        						boolean avfound = true;
	        						File avfile = new File(ParentDir, name);
	        						try {
	        							// Names that resolve outside ParentDir, such as
	        							// "../x.wav", are treated like missing files and end up in
	        							// the missing list.
	        							if (! isWithin(ParentDir, avfile))
	        								throw new FileNotFoundException(avfile.getPath());
	        							String avdata = encodeFile(avfile);
	        							params.add(flag);
	        							params.add(name);
	        							params.add(avdata);
	        						} catch (FileNotFoundException e) {
	        							avfound = false;
	        						} catch (IOException e) {
	        							avfound = false;
	        						}
	        						if (! avfound) {
	        							// Missing entries are reported relative to the
	        							// spreadsheet's directory, e.g. "site1-Audio/clip.wav".
	        							File Relative = new File(ParentDir.getName(), name);
	        							missing[type].append(Relative.toString());
	        							missing[type].append('\n');
	        						}
	        					}
	        				}
	        			r += 1;
	        		}
	        	}	
        	}
    	}

	    // If every buffer is empty, the result stays null, which callers read as "nothing
	    // missing".
	    StringBuffer missingBuf = new StringBuffer();
    	for (int idx = 0; idx < ColNames.length; idx++)
    		if (missing[idx].length() > 0)
    			missingBuf.append(missing[idx]);
	    	
    	String retval = null;
    	if (missingBuf.length() > 0)
    		retval = missingBuf.toString();
	    		
	    return(retval);
    }
    
    /**
     * Three-step XML-RPC job. submitUploadJob(container, DocId, plus "True" when overwriting)
     * returns a job id. avBatch sends each image/audio file with submitAVJob. finishUploadJob
     * sends the job id, file name and encoded spreadsheet. The spreadsheet is encoded first, so a
     * file that cannot be read ends the upload before the server is contacted.
     */
    public void batchUpload(String targetURL, 
                        File file, String DocId,
                        boolean overwrite,
                        Writer logto) {

        String jobId = null;
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        URL url = null;
        try {
            url = new URL(targetURL);
        } catch (MalformedURLException e) {
            log(logto, "Bad server URL");
            return;
        }
        config.setServerURL(url);
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        log(logto, "Analyzing...");
        
        String encodedContent = null;
        try {
            encodedContent = encodeFile(file);
        } catch (FileNotFoundException e) {
            log(logto, e.toString());
            return;
        } catch (IOException e) {
            log(logto, e.toString());
            return;
        }

        ArrayList<String> parameters = new ArrayList<String>();
        parameters.add(defaultContainer);
        parameters.add(DocId);

        // Unlike uploadXMLRPC, overwrite is an optional third parameter that is present only when
        // set.
        if (overwrite == true) {
            parameters.add("True");
        }

        XmlRpcClientRequestImpl request = new XmlRpcClientRequestImpl(config, "submitUploadJob", parameters );
        
        jobId = "";
        try {
            log(logto, "Submitting job for " + file + " to " + targetURL);
            jobId = (String) client.execute(request);
        } catch (XmlRpcException e) {
            log(logto, e.getLocalizedMessage() );
        }


        // An empty id, whether the server returned one or the call threw, ends the upload before
        // any image/audio file is sent.
        if (jobId.compareTo("") == 0) {
        	log(logto, "No jobId returned, terminating batch upload");
        	return;
        }
		log(logto, "jobId returned: " + jobId);

        if (jobId.equals(""))
        	return;

        log(logto, "jobId: " + jobId);

        //Add Image/Audio parameters to request, check if all
        //are present
    	String missing = avBatch(file, DocId,
    	    		jobId, client, config, logto);
        // When files are missing, finishUploadJob is not called; files avBatch already sent for
        // this job are not withdrawn. avBatch's could-not-open messages for the spreadsheet also
        // arrive here.
        if (missing != null) {
        	log(logto, "Missing image/audio:\n" + missing + "End missing image/audio\n");
        	return;
        }

        // Finish the upload job with the spreadsheet content
        parameters = new ArrayList<String>();
        // The finishing call carries only the job id, the file name and the spreadsheet content;
        // the container and overwrite flag were given at submission.
        parameters.add( jobId );
        parameters.add( file.getName() );
        parameters.add( encodedContent );
        request = new XmlRpcClientRequestImpl(config, "finishUploadJob", parameters );

        String renderedContent = "";
        try {
            log(logto, "Finishing job for " + file + " to " + targetURL);
            renderedContent = (String) client.execute(request);
            if (!renderedContent.equals(""))
            	log(logto, "Server Response: " + renderedContent);
         } catch (Exception e) {
            log(logto, e.getLocalizedMessage() );
        }

    }

    /**
     * Scans the spreadsheet the same way as package_audiovisual, but sends each file at once in
     * its own submitAVJob(jobId, flag, name, data) call and logs each upload. A failed XML-RPC
     * call is logged but not counted as missing; only files that cannot be read, or that lie
     * outside their directory, are returned in the missing list.
     */
    private String avBatch(File Filename, String DirBase,
    		String jobId, XmlRpcClient client,
    		XmlRpcClientConfigImpl config, Writer logto) {
    	
        String Parent = Filename.getParent();

    	FileInputStream XlsStream = null;
    	try {
    		XlsStream = new FileInputStream(Filename);
    	} catch (FileNotFoundException e1) {
    		return("Spreadsheet " + Filename.getPath() + " not found");
        }
    	HSSFWorkbook Wkbk = null;
    	try {
    		Wkbk = new HSSFWorkbook(XlsStream);
    	} catch (IOException e1) {
    		return("Could not open " + Filename.getPath() + " as a spreadsheet");
        }
    	
    	String[] SheetNames = {"Detections",
    						   "AdhocDetections"};
    	String[] ColNames = {"Image", "Audio"};
    	StringBuffer missing[] = new StringBuffer[ColNames.length];
    	for (int i = 0; i < ColNames.length; i += 1)
    		missing[i] = new StringBuffer();
    	String[] Flags = {"-i", "-a"};
    	for (String s : SheetNames) {
    		HSSFSheet Sheet = Wkbk.getSheet(s);
    		
    		if (Sheet == null)
    			continue;
    		
        	for (int type=0; type < SheetNames.length; type++) {
        		String cname = ColNames[type];
	    		int r = 0;
	    		int rows = Sheet.getPhysicalNumberOfRows();
	    		if (rows <= 0)
	    			continue;
	    		// locate images/audio column in the header row
	    		HSSFRow row = Sheet.getRow(r++);
	    		int c = 0;
	    		int lastcol = row == null ? 0 : row.getLastCellNum();
	    		boolean found = false;
	    		while (! found && c < lastcol) {
	        	   	Cell cell = row.getCell(c);
	        	   	if (cell != null) {
	        	   		if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
	        	   			String header = cell.getStringCellValue();
	        	   			found = header.compareTo(cname) == 0;
	        	   		}
	        	   	}
	        	   	if (! found)
	        	   		c += 1;
	    		}
	    		// Upload images/audio
	    		if (found) {
	        		String DirName = DirBase + "-" + cname;
	        		File ParentDir = new File(Parent, DirName);
	        		String flag = Flags[type];
	        		while (r <= Sheet.getLastRowNum()) {
	        			row = Sheet.getRow(r);
	        			if (row == null) {
	        				r += 1;
	        				continue;
	        			}
	        			Cell cell = row.getCell(c);
	        			if (cell != null)
	        				if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
	        					String name = cell.getStringCellValue();
	        					if (name.compareTo("none") != 0) {
	        						boolean avfound = true;
	        						File avfile = new File(ParentDir, name);
	        						try {
	        							if (! isWithin(ParentDir, avfile))
	        								throw new FileNotFoundException(avfile.getPath());
	        							ArrayList<String> params = new ArrayList<String>();
	        							String avdata = encodeFile(avfile);
	        							params.add( jobId );
	        							params.add( flag );
	        							params.add(name);
	        							params.add(avdata);
	        							// Each file goes in its own request, so only one file's
	        							// encoded data is held in memory at a time.
	        							XmlRpcClientRequestImpl request = new XmlRpcClientRequestImpl(config, "submitAVJob", params );
	        							try {
	        								client.execute(request);
	        								log(logto, "Uploaded AV file " + name);
	        							} catch (XmlRpcException e) {
	        								log(logto, e.getLocalizedMessage() );
	        							}
	        						} catch (FileNotFoundException e) {
	        							avfound = false;
	        						} catch (IOException e) {
	        							avfound = false;
	        						}
	        						if (! avfound) {
	        							File Relative = new File(ParentDir.getName(), name);
	        							missing[type].append(Relative.toString());
	        							missing[type].append('\n');
	        						}
	        					}
	        				}
	        			r += 1;
	        		}
	        	}	
        	}
    	}

	    StringBuffer missingBuf = new StringBuffer();
    	for (int idx = 0; idx < ColNames.length; idx++)
    		if (missing[idx].length() > 0)
    			missingBuf.append(missing[idx]);
	    	
    	String retval = null;
    	if (missingBuf.length() > 0)
    		retval = missingBuf.toString();
	    		
	    return(retval);

    }

    /**
     * Compares canonical paths, which resolve ".", ".." and symbolic links. A separator is
     * appended to the base so that a sibling shares no prefix: base d/s-Image becomes
     * "d/s-Image/", and d/s-Image2/a.png does not match.
     */
    private static boolean isWithin(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
            basePath += File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Loads the whole file into a byte array; the finally block closes the stream even when
     * copying fails.
     */
    private static byte[] loadFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            copy(in, buffer);
            return(buffer.toByteArray());
        } finally {
            in.close();
        }
    }

    /**
     * Copies in 1024-byte chunks until read reports the end of the stream; the caller closes both
     * streams.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] barr = new byte[1024];
        while (true) {
            int r = in.read(barr);
            if (r <= 0) break;
            out.write(barr, 0, r);
        }
    }
}
