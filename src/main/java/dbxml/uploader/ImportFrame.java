/*
 * Builds a Swing window that gathers a server address, a target collection, optional species maps
 * and one data source, then hands them to an UploadWorker and runs it. The source is either a file
 * or directory from the first tab, or an ODBC file or connection string from the second tab. The
 * Submit listener reads the controls only when pressed. Tab indexes select both the matching entry
 * in logWriters and the branch of each switch, so tab order and array order must agree. Submit
 * stays disabled while a Swing Timer polls the worker every 300 ms, up to 100 polls.
 */
package dbxml.uploader;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

/**
 * Window whose fields are all created in createComponents; listeners registered there reach back
 * into these fields when they fire, long after construction.
 */
public class ImportFrame extends JFrame {

	private static final long serialVersionUID = 1L;
	private JPanel contentPane;

	private JTextField url;
	/**
	 * Holds the file last picked in either chooser dialog; both the file tab and the ODBC file tab
	 * overwrite it.
	 */
	private File targetFile;
	private String protocol = "REST";

	private JButton btnUpload;
	private JTextField fileFilename;
	private JTextField odbcSourceName;
	private JPasswordField passwordField;
	private JTextField connectionString;
	private JComboBox collection;
	private JButton btnClearLog;
	private JCheckBox fileOverwrite;
	private JButton odbcFileSelect;
	private JCheckBox odbcFileOverwrite;
	private JComboBox odbcDataSourceType;
	private JTabbedPane parserType;
	/**
	 * Slot 0 logs the file tab and slot 1 the ODBC tab. Both Clear log and Submit index it with
	 * parserType.getSelectedIndex(), so a new tab needs a matching slot.
	 */
	private JTextAreaWriter[] logWriters = new JTextAreaWriter[2];
	private JTextArea odbcLog;
	private JTabbedPane odbcTabs;
	
	private JLabel lblImportMap,
					lblSpeciesAbbreviations;
	private JComboBox importMap,
						speciesAbbreviations;
	
	/**
	 * Start directory for both file choosers; a null value leaves JFileChooser in its own default
	 * directory.
	 */
	private String workingDir = null;
	
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Builds the frame on the event dispatch thread with a fixed local server and folder.
		// Without pack, the 720x860 bounds set in createComponents decide the size.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				ImportFrame frame = new ImportFrame("http://127.0.0.1:9779", "C:\\Users\\someuser\\Desktop");
				frame.setVisible(true);
			}
		});
	}
	
	/**
	 * pack resizes the frame to its layout's preferred size, replacing the setBounds size. That
	 * packed size then becomes the minimum, so the user cannot shrink the window below its layout.
	 */
	public static void launch(final String URL, final String dir) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				ImportFrame frame = new ImportFrame(URL, dir);
				frame.pack();
				frame.setVisible(true);
				frame.setMinimumSize(frame.getSize());
			}
		});
	}

	
	/**
	 * Create the frame.
	 */
	public ImportFrame() {
		// Leaves the server field empty and the choosers in their default directory.
		createComponents(null, null);
	}
	
	/**
	 * Fills the server field with URL when it is non-null; the file choosers start in dir.
	 */
	public ImportFrame(String URL, String dir) {
		// A null URL leaves the server field blank, and a null dir is handled as in the
		// no-argument constructor.
		createComponents(URL, dir);
	}
	
	/**
	 * Order matters here: the look and feel is set before any component is built, and fields used
	 * by the Submit listener are assigned later in this method, which works because the listener
	 * only runs after construction ends.
	 */
	private void createComponents(String defaultURL, String dir) {
		workingDir = dir;
		
		//
		// application icon
		java.net.URL iconUrl = getClass().getClassLoader().getResource("Tethys.png");
		// A missing Tethys.png resource leaves the platform's default window icon.
		if (iconUrl != null) {
			ImageIcon icon = new ImageIcon(iconUrl);
			if(icon != null) {
				this.setIconImage(icon.getImage());
			}
		}
		
		
		// UIManager.setLookAndFeel only affects components created afterwards, which is why this
		// call precedes every component below.
		setNativeLookAndFeel();
		setTitle("Tethys Import Metadata");
		// Closing disposes only this frame; nothing here exits the JVM, so a host application that
		// called launch keeps running.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setBounds(100, 100, 720, 860);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(new BorderLayout(0, 0));
		
		JPanel uriPanel = new JPanel();
		contentPane.add(uriPanel, BorderLayout.NORTH);
		GridBagLayout gbl_uriPanel = new GridBagLayout();
		gbl_uriPanel.columnWidths = new int[]{50, 50, 30, 30, 30, 30, 30, 30, 30};
		gbl_uriPanel.rowHeights = new int[]{20, 30, 30, 0, 0};
		gbl_uriPanel.columnWeights = new double[]{1.0, 1.0, Double.MIN_VALUE, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0};
		gbl_uriPanel.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0};
		uriPanel.setLayout(gbl_uriPanel);
		
		JLabel lblURL = new JLabel("Tethys Server");
		GridBagConstraints gbc_lblURL = new GridBagConstraints();
		gbc_lblURL.anchor = GridBagConstraints.EAST;
		gbc_lblURL.insets = new Insets(0, 0, 5, 5);
		gbc_lblURL.gridx = 0;
		gbc_lblURL.gridy = 0;
		uriPanel.add(lblURL, gbc_lblURL);
		
		url = new JTextField();
		url.setToolTipText("http:// or https:// address of Tethys server");
		GridBagConstraints gbc_url = new GridBagConstraints();
		gbc_url.insets = new Insets(0, 0, 5, 0);
		gbc_url.fill = GridBagConstraints.HORIZONTAL;
		// A gridwidth of 0 equals GridBagConstraints.REMAINDER, so the field spans to the end of
		// row 0; the rows below use the same value.
		gbc_url.gridwidth = 0;
		gbc_url.anchor = GridBagConstraints.NORTHWEST;
		gbc_url.gridx = 1;
		gbc_url.gridy = 0;
		uriPanel.add(url, gbc_url);
		url.setColumns(80);
		if (defaultURL != null)
			url.setText(defaultURL);
		
		JLabel lblCollection = new JLabel("Collection");
		GridBagConstraints gbc_lblCollection = new GridBagConstraints();
		gbc_lblCollection.anchor = GridBagConstraints.EAST;
		gbc_lblCollection.insets = new Insets(0, 0, 5, 5);
		gbc_lblCollection.gridx = 0;
		gbc_lblCollection.gridy = 1;
		uriPanel.add(lblCollection, gbc_lblCollection);
		
		collection = new JComboBox();
		collection.setModel(new DefaultComboBoxModel(new String[] {"Deployments", "Detections", "Ensembles", "Localizations", "SourceMaps", "SpeciesAbbreviations"}));
		collection.setEditable(true);
		// Index 1 makes Detections the default; the box is editable, so a typed collection name is
		// passed through unchanged.
		collection.setSelectedIndex(1);
		GridBagConstraints gbc_collection = new GridBagConstraints();
		gbc_collection.gridwidth = 0;
		gbc_collection.insets = new Insets(0, 0, 5, 0);
		gbc_collection.fill = GridBagConstraints.HORIZONTAL;
		gbc_collection.gridx = 1;
		gbc_collection.gridy = 1;
		
		uriPanel.add(collection, gbc_collection);
	
		
		//
		// species import maps and abbreviation maps
		//
		
		lblImportMap = new JLabel("Import map");
		GridBagConstraints gbc_lblImportMap = new GridBagConstraints();
		gbc_lblImportMap.anchor = GridBagConstraints.EAST;
		gbc_lblImportMap.insets = new Insets(0, 0, 5, 5);
		gbc_lblImportMap.gridx = 0;
		gbc_lblImportMap.gridy = 2;
		uriPanel.add(lblImportMap, gbc_lblImportMap);
		
		importMap = new JComboBox();
		importMap.setEditable(true);
		// This placeholder is the text useField rejects, so leaving it selected sets no import map
		// on the worker.
		importMap.setModel(new DefaultComboBoxModel(new String[] {"Embedded in data or not applicable"}));
		GridBagConstraints gbc_importMap = new GridBagConstraints();
		gbc_importMap.gridwidth = 0;
		gbc_importMap.insets = new Insets(0, 0, 5, 0);
		gbc_importMap.fill = GridBagConstraints.HORIZONTAL;
		gbc_importMap.gridx = 1;
		gbc_importMap.gridy = 2;
		uriPanel.add(importMap, gbc_importMap);

		lblSpeciesAbbreviations = new JLabel("Species Abbreviations");
		GridBagConstraints gbc_lblSpeciesAbbreviations = new GridBagConstraints();
		gbc_lblSpeciesAbbreviations.anchor = GridBagConstraints.EAST;
		gbc_lblSpeciesAbbreviations.insets = new Insets(0, 0, 5, 5);
		gbc_lblSpeciesAbbreviations.gridx = 0;
		gbc_lblSpeciesAbbreviations.gridy = 3;
		uriPanel.add(lblSpeciesAbbreviations, gbc_lblSpeciesAbbreviations);
		
		speciesAbbreviations = new JComboBox();
		speciesAbbreviations.setModel(new DefaultComboBoxModel(new String[] {"Embedded in data or not applicable"}));
		speciesAbbreviations.setEditable(true);
		GridBagConstraints gbc_speciesAbbreviations = new GridBagConstraints();
		gbc_speciesAbbreviations.insets = new Insets(0, 0, 5, 0);
		gbc_speciesAbbreviations.gridwidth = 0;
		gbc_speciesAbbreviations.fill = GridBagConstraints.HORIZONTAL;
		gbc_speciesAbbreviations.gridx = 1;
		gbc_speciesAbbreviations.gridy = 3;
		uriPanel.add(speciesAbbreviations, gbc_speciesAbbreviations);
		
		btnClearLog = new JButton("Clear log");
		GridBagConstraints gbc_btnClearLog = new GridBagConstraints();
		// Column 16 puts Clear log to the right of Submit, which spans columns 0 through 7 of row
		// 4.
		gbc_btnClearLog.gridx = 16;
		gbc_btnClearLog.gridy = 4;
		// Created as a local before both listeners so each can capture it; it is later placed only
		// in the file tab, at cell 0 2.
		JProgressBar progressBar = new JProgressBar();
		
		btnClearLog.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				// Clears only the log of the tab now showing, and resets the shared progress bar.
				int parser = parserType.getSelectedIndex();
				logWriters[parser].clear();
			    progressBar.setValue(0);
			    progressBar.setString("");
			}
		});
		
		uriPanel.add(btnClearLog, gbc_btnClearLog);
		
		btnUpload = new JButton("Submit to Tethys");
		GridBagConstraints gbc_btnUpload = new GridBagConstraints();
		gbc_btnUpload.fill = GridBagConstraints.HORIZONTAL;
		gbc_btnUpload.gridwidth = 8;
		gbc_btnUpload.insets = new Insets(0, 0, 5, 5);
		gbc_btnUpload.gridx = 0;
		gbc_btnUpload.gridy = 4;
		uriPanel.add(btnUpload, gbc_btnUpload);

		
		btnUpload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				
				// Re-enabled only by the TimerListener below, either when the worker reports done
				// or when the poll budget runs out.
				btnUpload.setEnabled(false);
				
				String uri = url.getText();
				String targetCollection = (String) collection.getSelectedItem();
				int parser = parserType.getSelectedIndex();
				boolean chunked = false;
				String filename = null;
				
				// Only the file tab can chunk: a regular file over 8192 bytes is chunked. For
				// example, a 10000-byte file gives true, while a directory or a missing path fails
				// isFile and gives false.
				switch (parser) {
				case 0:
					filename = fileFilename.getText();
					File f = new File(filename);
					if (f.isFile() && f.length() > 8192)
						chunked = true;	
					else
						chunked = false;
					break;
				case 1:
					chunked = false;
					break;
				}
				
				// The worker gets the active tab's log writer, so its messages land in the log the
				// user is looking at.
				UploadWorker worker = new UploadWorker(uri, targetCollection, logWriters[parser], progressBar, chunked);
				
				// provide the selected species maps (if they are reasonable)
				String dataImportMap = (String) importMap.getSelectedItem();
				// The map is set only when useField accepts the text, so the placeholder or an
				// empty entry leaves the worker without one.
				if (useField(dataImportMap)) {
					worker.setImportMap(dataImportMap);
				}
				
				String speciesTranslation = (String) speciesAbbreviations.getSelectedItem();
				if (useField(speciesTranslation)) {
					worker.setSpeciesAbbreviationMap(speciesTranslation);
				}
					
				
				// A second switch on the same tab index picks the import method, now that the
				// worker exists.
				boolean overwrite;
				switch (parser) {
				case 0:
					overwrite = fileOverwrite.isSelected();
					worker.SetImport(filename, overwrite);
					// A path that is not a directory, including one that does not exist, is sent
					// as FILE.
					if (new File(filename).isDirectory()) {
						worker.setImportType(UploadWorker.ImportMethods.DIR);
					}
					else {
						worker.setImportType(UploadWorker.ImportMethods.FILE);
					}
					break;
					
				case 1:
					// ODBC access, either by file or by networked connection
					int odbcmethod = odbcTabs.getSelectedIndex();
					
					switch (odbcmethod) {
					case 0:
						// file import
						filename = odbcSourceName.getText();
						overwrite = odbcFileOverwrite.isSelected();
						worker.SetImport(filename, overwrite);
						worker.setImportType(UploadWorker.ImportMethods.ODBCFILE);
						break;
						
					case 1:
						// networked access
						String datatype = (String) odbcDataSourceType.getSelectedItem();
						String connection	= connectionString.getText();
						String password = new String(passwordField.getPassword());
						// An empty password leaves the connection string as typed. Otherwise any
						// Password key in it, such as the MySQL example's placeholder, gives way to
						// the typed one, and a separator is added only when one is missing; for
						// example "Server=x;Password=y" with password "p" becomes
						// "Server=x;Password=p;". A string that already ends in ";" gets no second
						// one.
						if (password.length() > 0) {
							// The $1 puts back the semicolon that preceded the removed key, so the
							// entries on each side stay separated; the match ignores case and may
							// sit at the very start of the string.
							connection = connection.replaceAll("(?i)(^|;)\\s*Password\\s*=[^;]*;?", "$1");
							String terminator = ";";
							if (!connection.endsWith(terminator))
								connection += terminator;
							connection += "Password=" + password + ";";
						}
						// Whether or not a password was typed, the possibly rewritten string goes
						// to the worker, and the import method becomes ODBCNETWORKED.
						worker.setConnectionString(connection);
						worker.setImportType(UploadWorker.ImportMethods.ODBCNETWORKED);
						break;
					}
				}
				
				
				// schedule timer to replace control
				// this is heuristic, there is no way to know how long an upload may take
				// for a very large data collection
				double poll_time_ms = 300;				
				
				// failsafe control replacement time
				double max_time_s = 30.0;
				// convert to poll count
				final int count = (int) ((max_time_s/poll_time_ms)*1000);
				
				// Worked budget: 30 s divided by 300 ms, times 1000, gives count = 100 polls. Each
				// tick checks worker.isDone(). If the worker is not done, the countdown drops by
				// one, and at zero the tick counts as finished anyway. Either way Submit comes
				// back, so after about 30 s the user can submit again even if the worker has not
				// reported done.
				class TimerListener implements ActionListener 
				{
					private int countdown;
					private Timer timer;
					
					TimerListener(int count) {
						countdown = count;
						timer = null;
					}
		        
					public void turnOffTimerWhenFinished(Timer t)
					{
						timer = t;
					}
					
					public void actionPerformed(ActionEvent e) {
						// worker is captured from the enclosing listener; it is a local that is
						// never reassigned, which the local class needs.
						boolean fin = worker.isDone();
						if (!fin) {
							countdown--;
							if (countdown <= 0)
								fin = true;
						}
						if (fin) {
							Timer t = (Timer) e.getSource();
							// Repeats are switched off on the timer that delivered this tick,
							// taken from the event source, and Submit is enabled again.
							t.setRepeats(false);
							btnUpload.setEnabled(true);
						}
					}
				}
				
				
				// The Timer needs the listener at construction, so the listener receives its timer
				// reference afterwards.
				TimerListener listener = new TimerListener(count);
				Timer timer = new Timer((int) poll_time_ms, listener);
				listener.turnOffTimerWhenFinished(timer);			
				
				// The worker starts first, then the timer checks it from the event thread every
				// 300 ms, as javax.swing.Timer delivers its ticks there.
				worker.execute();
				timer.setRepeats(true);
				timer.start();					
			}
		});
		
		
		
		// Tab 0 is file import and tab 1 is ODBC; this order is what the Submit switches and
		// logWriters rely on.
		parserType = new JTabbedPane(JTabbedPane.TOP);
		contentPane.add(parserType, BorderLayout.CENTER);
		
		JPanel panelFile = new JPanel();
		parserType.addTab("File import ", null, panelFile, null);
		// Three columns with the middle one growing for the path field, and three rows with the
		// middle one growing for the log.
		panelFile
				.setLayout(new MigLayout("", "[][grow][]", "[][grow][]"));
		
		JButton fileSelection = new JButton("File");
		panelFile.add(fileSelection, "cell 0 0,growx,aligny top");
		fileSelection.setVerticalAlignment(SwingConstants.TOP);
		fileSelection.setHorizontalAlignment(SwingConstants.LEFT);
		
		fileSelection.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				
				JFileChooser chooser;
				// Both branches build the chooser from workingDir, and a null value opens the
				// chooser's default directory.
				if (workingDir != null) {
					chooser = new JFileChooser(workingDir);
				}
				else {
					chooser = new JFileChooser(workingDir);
				}
				
				 // Filter for xml files
				String[] xml_ext = {"xml"};
				DialogFileFilter xml_flt = new DialogFileFilter(xml_ext, "eXtended Markup Language");
				// addChoosableFileFilter keeps the standard accept-all filter in the list, so
				// other file types can still be picked.
				chooser.addChoosableFileFilter(xml_flt);
			    
				// excel and csv can be converted
				String[] spreadsheet_ext = {"xls", "xlsx", "csv"};
				DialogFileFilter spreadsheet_flt = new DialogFileFilter(spreadsheet_ext, "Workbook/comma separated values");
				chooser.addChoosableFileFilter(spreadsheet_flt);
				
			    
			    // Optional: select hidden folders (and files)?
			    chooser.setFileHidingEnabled(false);

			    // set behavior of JFileChooser
			    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			    // Single selection of files only: a directory, which selects the DIR import, can
			    // reach the path field only by typing or dropping it.
			    chooser.setMultiSelectionEnabled(false);

			    // Show dialog
			    chooser.setDialogType(JFileChooser.OPEN_DIALOG);
			    chooser.setDialogTitle("Select document to import");
			    	
			    int result = chooser.showOpenDialog(ImportFrame.this);

			    if (result == JFileChooser.APPROVE_OPTION) {
			    	// Only an approved dialog changes the field; cancelling leaves the previous
			    	// path in place.
			    	targetFile = chooser.getSelectedFile();
			    	fileFilename.setText(targetFile.toString());
			    }
				
			}
		});
		

		
		fileOverwrite = new JCheckBox("Overwrite existing?");
		panelFile.add(fileOverwrite, "cell 2 0,alignx center,aligny top");
		
		fileFilename = new JTextField();
		// Each dropped file overwrites the text, so the last one wins; dropping a.xml and b.xml
		// together leaves b.xml. A drop that is not a file list throws, the stack trace is
		// printed, and the field keeps its text.
		fileFilename.setDropTarget(new DropTarget() {
		    public synchronized void drop(DropTargetDropEvent evt) {
		        try {
		            evt.acceptDrop(DnDConstants.ACTION_COPY);
		            @SuppressWarnings("unchecked")
					List<File> droppedFiles = (List<File>) evt.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
		            for (File file : droppedFiles) {
		            	fileFilename.setText(file.getPath()); 
		            }
		        } catch (Exception ex) {
		            ex.printStackTrace();
		        }
		    }
		});
		 
	
		
		fileFilename.setHorizontalAlignment(SwingConstants.LEFT);
		panelFile.add(fileFilename, "cell 1 0,growx,aligny center");
		// Spans all three columns of the bottom row; only the file tab shows the bar, though Clear
		// log resets it from either tab.
		panelFile.add(progressBar, "cell 0 2 3 1,growx,aligny bottom");
		
		JTextArea fileLog = new JTextArea();
		// A drop on the log area fills the path field rather than the log, so the whole tab
		// behaves as a drop zone.
		fileLog.setDropTarget(new DropTarget() {
		    public synchronized void drop(DropTargetDropEvent evt) {
		        try {
		            evt.acceptDrop(DnDConstants.ACTION_COPY);
		            @SuppressWarnings("unchecked")
					List<File> droppedFiles = (List<File>) evt.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
		            for (File file : droppedFiles) {
		            	fileFilename.setText(file.getPath()); 
		            }
		        } catch (Exception ex) {
		            ex.printStackTrace();
		        }
		    }
		});

		JScrollPane fileLogPane = new JScrollPane(fileLog, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// Binds slot 0 to the file tab's log, matching tab index 0.
		logWriters[0] = new JTextAreaWriter(fileLog);
		panelFile.add(fileLogPane, "cell 0 1 3 1,grow");

		
		
		JPanel panelAdvanced = new JPanel();
		parserType.addTab("Advanced - Open Database Connectivity (ODBC)", null, panelAdvanced, null);
		
		// Tabs sit at the bottom; their indexes 0 and 1 select the file or networked branch on
		// Submit.
		odbcTabs = new JTabbedPane(JTabbedPane.BOTTOM);
		JPanel odbcFileSubmit = new JPanel();
		odbcTabs.addTab("ODBC file access", null, odbcFileSubmit, null);
		
		odbcFileSelect = new JButton("File");
		odbcFileSelect.setHorizontalAlignment(SwingConstants.LEFT);
		
		odbcFileSelect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				
				JFileChooser chooser;
				if (workingDir != null) {
					chooser = new JFileChooser(workingDir);
				}
				else {
					chooser = new JFileChooser(workingDir);
				}
				
				 // Filter for Access databases
				String[] access_ext = {"mdb", "accdb"};
				// Access databases are listed first among the added filters; XML and spreadsheet
				// filters follow as in the file tab.
				DialogFileFilter access_flt = new DialogFileFilter(access_ext, "Microsoft Access database");
				chooser.addChoosableFileFilter(access_flt);
				
				String[] xml_ext = {"xml"};
				DialogFileFilter xml_flt = new DialogFileFilter(xml_ext, "eXtended Markup Language");
				chooser.addChoosableFileFilter(xml_flt);

			    
				// excel and csv can be converted
				String[] spreadsheet_ext = {"xls", "xlsx", "csv"};
				DialogFileFilter spreadsheet_flt = new DialogFileFilter(spreadsheet_ext, "Workbook/comma separated values");
				chooser.addChoosableFileFilter(spreadsheet_flt);
				
			    
			    // Optional: select hidden folders (and files)?
			    chooser.setFileHidingEnabled(false);

			    // set behavior of JFileChooser
			    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			    chooser.setMultiSelectionEnabled(false);

			    // Show dialog
			    chooser.setDialogType(JFileChooser.OPEN_DIALOG);
			    chooser.setDialogTitle("Select document to import");
			    	
			    int result = chooser.showOpenDialog(ImportFrame.this);

			    if (result == JFileChooser.APPROVE_OPTION) {
			    	targetFile = chooser.getSelectedFile();
			    	// Fills the ODBC path field, which Submit reads only when the ODBC file tab is
			    	// showing.
			    	odbcSourceName.setText(targetFile.toString());
			    }
				
			}
		});
		
		odbcSourceName = new JTextField();
		// As with the file tab, the last file in a drop wins, and failures are printed without
		// changing the text.
		odbcSourceName.setDropTarget(new DropTarget() {
		    public synchronized void drop(DropTargetDropEvent evt) {
		        try {
		            evt.acceptDrop(DnDConstants.ACTION_COPY);
		            @SuppressWarnings("unchecked")
					List<File> droppedFiles = (List<File>) evt.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
		            for (File file : droppedFiles) {
		            	odbcSourceName.setText(file.getPath()); 
		            }
		        } catch (Exception ex) {
		            ex.printStackTrace();
		        }
		    }
		});
		
		odbcSourceName.setColumns(60);
		
		odbcFileOverwrite = new JCheckBox("Overwrite existing?");
		
		// One row of chooser button, path field and overwrite box, separated by 5-pixel gaps, each
		// anchored near the top.
		GroupLayout gl_odbcFileSubmit = new GroupLayout(odbcFileSubmit);
		gl_odbcFileSubmit.setHorizontalGroup(
			gl_odbcFileSubmit.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_odbcFileSubmit.createSequentialGroup()
					.addGap(5)
					.addComponent(odbcFileSelect)
					.addGap(5)
					.addComponent(odbcSourceName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addGap(5)
					.addComponent(odbcFileOverwrite))
		);
		gl_odbcFileSubmit.setVerticalGroup(
			gl_odbcFileSubmit.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_odbcFileSubmit.createSequentialGroup()
					.addGap(5)
					.addComponent(odbcFileSelect))
				.addGroup(gl_odbcFileSubmit.createSequentialGroup()
					.addGap(6)
					.addComponent(odbcSourceName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(gl_odbcFileSubmit.createSequentialGroup()
					.addGap(5)
					.addComponent(odbcFileOverwrite))
		);
		odbcFileSubmit.setLayout(gl_odbcFileSubmit);
		
		
		JPanel odbcNetworked = new JPanel();
		odbcTabs.addTab("ODBC networked resource access", null, odbcNetworked, null);
		
		odbcDataSourceType = new JComboBox();
		// The selected index picks the entry at the same position in connectionDefaults, so both
		// lists must keep the same length and order.
		odbcDataSourceType.setModel(new DefaultComboBoxModel(new String[] {"MySQL", "MicrosoftAccess", "ODBC Connection String"}));
		
		// These are examples
		// TODO user tooltips for Password, Server, Database, User, and possibly other fields
		final String[] connectionDefaults = {
				"Provider=None;" +
				"Driver={MySQL ODBC 5.1 ANSI Driver};" +
				"Server=<*ServerName*>;" +
				"Database=HarpDB;" +
				"Port=3306;" +
				"User=<*UserName*>;" +
				"Password=<*Password*>;" +
				"Option=None;",
	
			"DBQ=<*PathToFileOnServer*>;Driver={Microsoft Access Driver (*.mdb, *.accdb)}",
			""
		};
		
		
		// Selecting a type replaces the connection string with that example, discarding any edits;
		// the third choice clears the field.
		ActionListener odbcNetworkResourceTypeAction = 	new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int idx = odbcDataSourceType.getSelectedIndex();
				connectionString.setText(connectionDefaults[idx]);
			};
		};
		

		// The default is selected before the listener is attached, while connectionString is still
		// unassigned. The field is then filled from the same index directly.
		int defaultODBCType = 0;
		odbcDataSourceType.setSelectedIndex(defaultODBCType);
		odbcDataSourceType.addActionListener(odbcNetworkResourceTypeAction);

		connectionString = new JTextField();
		connectionString.setHorizontalAlignment(SwingConstants.RIGHT);
		connectionString.setColumns(10);
		connectionString.setText(connectionDefaults[defaultODBCType]);
		
		JLabel lblPassword = new JLabel("Password");
		lblPassword.setHorizontalAlignment(SwingConstants.LEFT);
		
		// The password is kept out of the connection string field and spliced in only when Submit
		// builds the final string.
		passwordField = new JPasswordField();
		passwordField.setColumns(40);
		passwordField.setHorizontalAlignment(SwingConstants.RIGHT);
		passwordField.setToolTipText("Database access password");
	
		JLabel lblConnectionString = new JLabel("Connection String");
		
		
		GroupLayout gl_odbcNetworked = new GroupLayout(odbcNetworked);
		gl_odbcNetworked.setHorizontalGroup(
			gl_odbcNetworked.createParallelGroup(Alignment.LEADING)
				.addComponent(odbcDataSourceType, GroupLayout.PREFERRED_SIZE, 138, GroupLayout.PREFERRED_SIZE)
				.addGroup(gl_odbcNetworked.createSequentialGroup()
					.addComponent(lblPassword)
					.addGap(97)
					.addComponent(passwordField, GroupLayout.DEFAULT_SIZE, 549, Short.MAX_VALUE))
				.addGroup(gl_odbcNetworked.createSequentialGroup()
					.addComponent(lblConnectionString)
					.addGap(58)
					.addComponent(connectionString, GroupLayout.DEFAULT_SIZE, 549, Short.MAX_VALUE))
		);
		// Row heights are fixed by preferred sizes, with small gaps nudging each label down to
		// line up with its field.
		gl_odbcNetworked.setVerticalGroup(
			gl_odbcNetworked.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_odbcNetworked.createSequentialGroup()
					.addComponent(odbcDataSourceType, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE)
					.addGap(5)
					.addGroup(gl_odbcNetworked.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_odbcNetworked.createSequentialGroup()
							.addGap(3)
							.addComponent(lblPassword))
						.addComponent(passwordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
					.addGap(5)
					.addGroup(gl_odbcNetworked.createParallelGroup(Alignment.LEADING)
						.addGroup(gl_odbcNetworked.createSequentialGroup()
							.addGap(5)
							.addComponent(lblConnectionString))
						.addComponent(connectionString, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
		);
		odbcNetworked.setLayout(gl_odbcNetworked);
		
		
		odbcLog = new JTextArea();
		// A drop here fills the ODBC path field, mirroring the file tab's log area.
		odbcLog.setDropTarget(new DropTarget() {
		    public synchronized void drop(DropTargetDropEvent evt) {
		        try {
		            evt.acceptDrop(DnDConstants.ACTION_COPY);
		            @SuppressWarnings("unchecked")
					List<File> droppedFiles = (List<File>) evt.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
		            for (File file : droppedFiles) {
		            	odbcSourceName.setText(file.getPath()); 
		            }
		        } catch (Exception ex) {
		            ex.printStackTrace();
		        }
		    }
		});
		
		JScrollPane odbcLogPane = new JScrollPane(odbcLog, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// Binds slot 1 to the ODBC log, matching tab index 1.
		logWriters[1] = new JTextAreaWriter(odbcLog);

		
		GroupLayout gl_panelAdvanced = new GroupLayout(panelAdvanced);
		gl_panelAdvanced.setHorizontalGroup(
			gl_panelAdvanced.createParallelGroup(Alignment.LEADING)
				.addComponent(odbcLogPane, GroupLayout.DEFAULT_SIZE, 697, Short.MAX_VALUE)
				.addComponent(odbcTabs, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 697, Short.MAX_VALUE)
		);
		// The inner tabs keep a fixed 98-pixel height while the log takes all remaining vertical
		// space.
		gl_panelAdvanced.setVerticalGroup(
			gl_panelAdvanced.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_panelAdvanced.createSequentialGroup()
					.addComponent(odbcTabs, GroupLayout.PREFERRED_SIZE, 98, GroupLayout.PREFERRED_SIZE)
					.addPreferredGap(ComponentPlacement.RELATED)
					.addComponent(odbcLogPane, GroupLayout.DEFAULT_SIZE, 554, Short.MAX_VALUE))
		);
		panelAdvanced.setLayout(gl_panelAdvanced);
		
		
	}
	
	
	/**
	 * Any failure is ignored and the current look and feel stays in place; createComponents calls
	 * this before building components.
	 */
	public void setNativeLookAndFeel() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			;
		}
	}

	/**
	 * Changes only components created afterwards; components that already exist keep their old
	 * look unless their UI is updated.
	 */
	public void setJavaLookAndFeel() {
		try {
			UIManager.setLookAndFeel(UIManager
					.getCrossPlatformLookAndFeelClassName());
		} catch (Exception e) {
			;
		}
	}

	public void setMotifLookAndFeel() {
		try {
			// The class is loaded by name, so on a runtime without it the exception is swallowed
			// and nothing changes.
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
		} catch (Exception e) {
			;
		}
	}
	
	/**
	 * Lower-cases the text and returns false when it contains "not applicable" or "embedded in
	 * data", or is empty. The default placeholder therefore fails, while a typed name such as
	 * "MyMap" passes, and so would a string of spaces, since it is not empty.
	 */
	private boolean useField(String field) {
		String lcField = field.toLowerCase();
		return (!lcField.contains("not applicable") && 
				!lcField.contains("embedded in data") &&
				lcField.compareTo("") != 0);
		
	}
}
