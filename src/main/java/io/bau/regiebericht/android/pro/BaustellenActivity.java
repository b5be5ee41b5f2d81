/*
 * Shows the stored construction sites in a list, opens a site's report screen on tap, and offers
 * per-site actions (view, toggle done, edit, optional export, optional overall report, delete)
 * through an icon context menu on long press. The list position of the last tapped or pressed row
 * is kept in listActiveItem, which the click listeners set and the menu handler, the delete
 * confirmation and the dialog callbacks read later; each use turns that position into a database
 * id or title by reading the cursor row at it. Every database access opens the SQLiteAdapter for
 * reading or writing and closes it again before returning. Adding and editing go through
 * BaustelleHinzufuegen with startActivityForResult, onActivityResult writes the returned fields,
 * and onResume reloads the list afterwards. When started with a data URI, the activity can import
 * master data and lets the user choose which imported categories to save.
 */
package io.bau.regiebericht.android.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter.ViewBinder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import io.bau.regiebericht.android.database.SQLiteAdapter;
import io.bau.regiebericht.android.dataexchange.ConstructionSiteExport;
import io.bau.regiebericht.android.dataexchange.ConstructionSiteExport.IConstructionSiteExportCallback;
import io.bau.regiebericht.android.dataexchange.DataImport;
import io.bau.regiebericht.android.dataexchange.ImportedDataPersistor;
import io.bau.regiebericht.android.dataexchange.ReceiverDialogHelper;
import io.bau.regiebericht.android.dataexchange.ReceiverDialogHelper.IReceiverDialogCallback;
import io.bau.regiebericht.android.dataexchange.ReceiverDialogHelper.Receiver;
import io.bau.regiebericht.android.menu.IconContextMenu;
import io.bau.regiebericht.android.model.Baustelle;
import io.bau.regiebericht.android.model.Baustelle.StakeHolder;
import io.bau.regiebericht.android.model.Company;
import io.bau.regiebericht.android.model.Employee;
import io.bau.regiebericht.android.model.ReportSettings;
import io.bau.regiebericht.android.pdfexport.OverallReportExporter;
import io.bau.regiebericht.android.pdfexport.OverallReportExporter.IOverallReportExporterCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaustellenActivity extends Activity{
	private IconContextMenu iconContextMenu = null;
	/**
	 * Menu ids are only passed to addItem and compared for equality in the onClick switch, so each
	 * only has to be distinct; no bit combination of them is ever computed.
	 */
	private static final int MENU_ITEM_DELETE = 1;
	private static final int MENU_ITEM_VIEW = 2; 
	private static final int MENU_ITEM_FLAG = 3;
	private static final int MENU_ITEM_EDIT = 4;
	private static final int MENU_ITEM_EXPORT = 8;
	private static final int MENU_ITEM_OVERALL_REPORT = 16;
	/**
	 * Serves both as the IconContextMenu id and as the managed dialog id given to showDialog, so
	 * onCreateDialog and onPrepareDialog must test for this same value.
	 */
	private static final int CONTEXT_MENU_ID = 123;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult acts only on the add and edit
	 * codes and passes every code on to the superclass.
	 */
	public static final int RESULT_ADD_CONSTRUCTION = 345;
	public static final int RESULT_EDIT_CONSTRUCTION = 346;
	public static final int RESULT_CONFIGURE = 347;
	public static final int RESULT_OPEN_REGIEBERICHT = 656;
	
	/**
	 * A list position, not a database id; it must be set before showDialog or openWorkActivity,
	 * because the menu and dialogs read it only later, when the user picks an item.
	 */
	private int listActiveItem;
	private SQLiteAdapter _sqlAdapter;
	private ListView listBaustellen;
	/**
	 * The cursor currently backing the list adapter; loadConstructionSites closes and replaces it
	 * on each reload.
	 */
	private Cursor baustellenCursor;
	
	private OnItemLongClickListener itemLongClickHandler = new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
			// Stored first so that onCreateDialog and onPrepareDialog, both triggered by
			// showDialog, title the menu with this row.
			listActiveItem = pos;
			showDialog(CONTEXT_MENU_ID);
			// Returning true reports the long press as handled.
			return true;
		}
	};
	
	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			listActiveItem = position;
			openWorkActivity(listActiveItem);
		}
	};
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// onActivityResult runs before onResume when a started activity returns, so rows inserted
    	// or edited there show up through this reload.
    	loadConstructionSites();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ImageLoader is a process-wide singleton, so only the first creation in the process
        // configures it; later creations of this activity reuse that setup.
        if(!ImageLoader.getInstance().isInited()){
			ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(getApplicationContext());
			config.threadPriority(Thread.NORM_PRIORITY - 2);
			config.denyCacheImageMultipleSizesInMemory();
			config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
			// 50 * 1024 * 1024 = 52,428,800 bytes of disk cache.
			config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
			// LIFO makes the most recently queued image tasks load first.
			config.tasksProcessingOrder(QueueProcessingType.LIFO);
			config.writeDebugLogs();

			// Initialize ImageLoader with configuration.
			ImageLoader.getInstance().init(config.build());
		}
        setContentView(Settings.MyR.layout.main);
        _sqlAdapter = new SQLiteAdapter(this);
        
        listBaustellen = (ListView) findViewById(Settings.MyR.id.lstBaustellen);
        
        final Resources res = getResources();
        
        listBaustellen.setOnItemLongClickListener(itemLongClickHandler);
        listBaustellen.setOnItemClickListener(itemClickListener);
        // Items appear in the order they are added; export and overall report are added only when
        // Settings reports those features, and delete always comes last.
        iconContextMenu = new IconContextMenu(this, CONTEXT_MENU_ID);
        iconContextMenu.addItem(res, getString(Settings.MyR.string.VIEW), android.R.drawable.ic_menu_view, MENU_ITEM_VIEW); 
        iconContextMenu.addItem(res, getString(Settings.MyR.string.MARK_AS_DONE), android.R.drawable.ic_menu_manage, MENU_ITEM_FLAG);
        iconContextMenu.addItem(res, getString(Settings.MyR.string.EDIT), android.R.drawable.ic_menu_edit, MENU_ITEM_EDIT);
        if(Settings.hasExportConstructionSiteFeature(this)){
        	iconContextMenu.addItem(res, getString(Settings.MyR.string.EXPORT), android.R.drawable.ic_menu_upload, MENU_ITEM_EXPORT);
        }
        if(Settings.hasSummaryFeature(this)){
        	iconContextMenu.addItem(res, getString(Settings.MyR.string.OVERALL_REPORT), android.R.drawable.ic_menu_agenda, MENU_ITEM_OVERALL_REPORT);
        }
        iconContextMenu.addItem(res, getString(Settings.MyR.string.DELETE), android.R.drawable.ic_menu_delete, MENU_ITEM_DELETE);
        iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
    		@Override
    		public void onClick(int menuId) {
    			switch(menuId) {
    				case MENU_ITEM_DELETE: {
    					// Deletion waits for confirmation; the row is resolved only when the
    					// positive button is pressed, using listActiveItem at that time.
    					AlertDialog deleteDialog = new AlertDialog.Builder(BaustellenActivity.this)
    						.setTitle(Settings.MyR.string.DELETE)
    						.setMessage(Settings.MyR.string.DELETE_QUESTION)
    						.setIcon(android.R.drawable.ic_menu_delete)
    						.setPositiveButton(Settings.MyR.string.DELETE, new DialogInterface.OnClickListener() {
    				            @Override
    							public void onClick(DialogInterface dialog, int whichButton) {
    				            	_sqlAdapter.openToWrite();
    				            	// The id is read from the current cursor before
    				            	// loadConstructionSites replaces it, so this order must be
    				            	// kept.
    				            	_sqlAdapter.deleteConstructionSite(getConstructionId(listActiveItem));
    				            	_sqlAdapter.close();
    				            	loadConstructionSites();
    				            	
    				            	dialog.dismiss();
    				            }
    						})
    						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
    				            @Override
    							public void onClick(DialogInterface dialog, int which) {
    				                dialog.dismiss();
    				            }
    				        })
    						.create();
    					
    					deleteDialog.show();
    				}
    				break;
    				
    				case MENU_ITEM_VIEW:
    					openWorkActivity(listActiveItem);
    					break;
    					
    				case MENU_ITEM_FLAG:
    					_sqlAdapter.openToWrite();
    					// Writes the negation of the row's done state, e.g. a row whose done
    					// column holds 1 is stored as not done, and 0 becomes done.
    					_sqlAdapter.checkConstructionZoneDone(getConstructionId(listActiveItem), !getConstructionState(listActiveItem));
    					_sqlAdapter.close();
    					loadConstructionSites();
    					break;
    				case MENU_ITEM_EDIT:
    					_sqlAdapter.openToRead();
    					// Loads the full record by id and hands its fields to the editor as
    					// extras; the ID extra comes back in onActivityResult, which updates that
    					// record.
    					Baustelle b = _sqlAdapter.getConstructionSite(getConstructionId(listActiveItem));
    					_sqlAdapter.close();
    					Intent i = new Intent(BaustellenActivity.this, BaustelleHinzufuegen.class);
    					i.putExtra(getString(Settings.MyR.string.ID), b.getId());
    					i.putExtra(getString(Settings.MyR.string.NAME_ID), b.getName());
    					i.putExtra(getString(Settings.MyR.string.CLIENT_ID), b.getClient());
    					i.putExtra(getString(Settings.MyR.string.COSTS_ID), b.getCost());
    					i.putParcelableArrayListExtra("stakeholders", b.getStakeholder());
    					// The editor also gets every employee and qualification, read fresh from
    					// the database.
    					addEmployeesToIntent(i);
    					startActivityForResult(i, RESULT_EDIT_CONSTRUCTION);
    					break;
    				case MENU_ITEM_EXPORT:
    					exportConstructionZone(getConstructionId(listActiveItem));
    					break;
    				case MENU_ITEM_OVERALL_REPORT:
    					overallReport(getConstructionId(listActiveItem));
    					break;
    			} 	
    		}
    	});

        // Builds the list here so the position-based helpers have rows even before the first
        // onResume.
        loadConstructionSites();
        
        Intent i = getIntent();
		// Import runs only when the launch intent carries a data URI with a path; without the
		// import feature a toast is shown instead.
		if(i != null && i.getData() != null && i.getData().getPath() != null){
			if(Settings.hasImportMasterDataFeature(this)) {
				// DataImport reads the URI and passes the parsed categories to exportFinished;
				// only non-empty or non-null categories are offered afterwards.
				new DataImport(this, _sqlAdapter, i.getData(),new DataImport.IDataImportCallback() {
					@Override
					public void exportFinished(final List<String> units,
							final List<String> qualifications,
							final List<String> materials, final List<String> equipment,
							final List<Employee> employees, final Company company,
							final List<Baustelle> constructionSites, final ReportSettings settings) {
						// sel holds the dialog labels and save maps each label's dialog index to a
						// category id string; idx grows only for offered categories. Example: no
						// units, 3 qualifications and a company give sel = [QUALIFICATIONS: 3,
						// COMPANY] and save = {0: QUALIFICATION_ID, 1: COMPANY_ID}.
						List<String> sel = new ArrayList<String>();
						final Map<Integer, String> save = new HashMap<Integer, String>();
						int idx = 0;
						if(units.size() > 0){ sel.add(getString(Settings.MyR.string.UNITS) + ": " + units.size()); save.put(new Integer(idx++), getString(Settings.MyR.string.UNITS_ID));}
						if(qualifications.size() > 0){ sel.add(getString(Settings.MyR.string.QUALIFICATIONS) + ": " + qualifications.size()); save.put(new Integer(idx++), getString(Settings.MyR.string.QUALIFICATION_ID));}
						if(materials.size() > 0){ sel.add(getString(Settings.MyR.string.MATERIALS) + ": " + materials.size()); save.put(new Integer(idx++), getString(Settings.MyR.string.MATERIAL_ID));}
						if(equipment.size() > 0){ sel.add(getString(Settings.MyR.string.EQUIPMENT) + ": " + equipment.size());save.put(new Integer(idx++), getString(Settings.MyR.string.EQUIPMENT_ID));}
						if(employees.size() > 0){ sel.add(getString(Settings.MyR.string.EMPLOYEES) + ": " + employees.size());save.put(new Integer(idx++), getString(Settings.MyR.string.EMPLOYEES_ID));}
						if(constructionSites.size() > 0){ sel.add(getString(Settings.MyR.string.CONSTRUCTION_PROJECT)  + ": " + constructionSites.size());save.put(new Integer(idx++), getString(Settings.MyR.string.CONSTRUCTION_SITE_ID));}
						if(company != null){ sel.add(getString(Settings.MyR.string.COMPANY)); save.put(new Integer(idx++), getString(Settings.MyR.string.COMPANY_ID));}
						if(settings != null){ sel.add(getString(Settings.MyR.string.SETTINGS)); save.put(new Integer(idx++), getString(Settings.MyR.string.SETTINGS_ID));}
						final boolean selections[] = new boolean[sel.size()]; // for Java, just remember that new booleans are initialized to false.
						// Every offered category starts checked; the same array is shown by the
						// dialog, changed by its listener and later given to the persistor.
						for(int idxSel = 0; idxSel < selections.length; ++idxSel){
							selections[idxSel] = true;
						}
						AlertDialog infoDialog = new AlertDialog.Builder(BaustellenActivity.this)
		                    .setTitle(getString(Settings.MyR.string.IMPORT))
		                    .setIcon(Settings.MyR.drawable.ic_menu_import)
		                    .setMultiChoiceItems(sel.toArray(new String[sel.size()]), selections, new DialogInterface.OnMultiChoiceClickListener() {
		    					@Override
		    					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		    						// which is an index into sel, matching the keys in save, so
		    						// selections and save stay aligned.
		    						selections[which] = isChecked;									
		    					}
		    				})
		                    .setPositiveButton(getString(Settings.MyR.string.NEXT), new DialogInterface.OnClickListener() {
		                        @Override
								public void onClick(DialogInterface dialog, int whichButton) {
		                        	// Constructed only when Next is pressed, so it sees the final
		                        	// state of selections; its saved callback reloads the list and
		                        	// confirms with a toast.
		                        	ImportedDataPersistor persistor = new ImportedDataPersistor(BaustellenActivity.this, _sqlAdapter, units, qualifications, materials, equipment, employees, constructionSites, company, selections, save, settings, new ImportedDataPersistor.IImportedDataPersistorCallback() {
		    							public void saved() {
		    								loadConstructionSites();
		    		                    	Toast.makeText(BaustellenActivity.this, getString(Settings.MyR.string.IMPORT_SUCCESSFUL), Toast.LENGTH_SHORT).show();
		    							}
		    						});
		                        	persistor.execute();
		                        }
		                    }).create(); 
		                    infoDialog.show();    	
					}
				}).execute();
		}
		else{
			Toast.makeText(this, getString(Settings.MyR.string.FUNCTION_NOT_AVAILABLE), Toast.LENGTH_LONG).show();
		}
	}
    }
    
    /**
     * Lets the user pick the file type, grouping and whether to include photos, then exports an
     * overall report for the site in the background and offers to mail, view or share the file.
     */
    private void overallReport(final int constructionId){
    	final Dialog exportDialog = new Dialog(this);
    	exportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	exportDialog.setContentView(Settings.MyR.layout.dialog_summary);
    	WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(exportDialog.getWindow().getAttributes());
		// Widths above 400 become 300, others stay: 480 gives 300, 400 stays 400, and negative
		// size constants such as -1 stay unchanged.
		lp.width = lp.width > 400 ? 300 : lp.width;
		exportDialog.getWindow().setAttributes(lp);
    	TextView title = (TextView)exportDialog.findViewById(Settings.MyR.id.txtTobparLabel);
    	title.setText(Settings.MyR.string.OVERALL_REPORT);
    	Button send = (Button)exportDialog.findViewById(Settings.MyR.id.btnSend);
    	
    	final RadioButton optCsv = (RadioButton)exportDialog.findViewById(Settings.MyR.id.optCsv);
    	final RadioButton optCsvLinux = (RadioButton)exportDialog.findViewById(Settings.MyR.id.optCsvLinux);
    	final RadioButton optGroupByComm = (RadioButton)exportDialog.findViewById(Settings.MyR.id.optGroupByCommissionedBy);
    	final RadioButton optGroupByRepo = (RadioButton)exportDialog.findViewById(Settings.MyR.id.optGroupByReport);
    	final CheckBox chkIncludeImages = (CheckBox)exportDialog.findViewById(Settings.MyR.id.chkAddPhotos);
    	
    	
    	send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Defaults apply unless a button is checked; checks run in order, so if both CSV
				// options were checked, CSV_LINUX wins, and likewise grouping by work report over
				// grouping by commissioner.
				OverallReportExporter.OverallReportType type = OverallReportExporter.OverallReportType.SUM_REPORT;
				OverallReportExporter.OverallReportFileType fileType = OverallReportExporter.OverallReportFileType.PDF;
				boolean includeImages = false;
				if(optCsv.isChecked()){ fileType = OverallReportExporter.OverallReportFileType.CSV; }
				if(optCsvLinux.isChecked()){ fileType = OverallReportExporter.OverallReportFileType.CSV_LINUX; }
				if(optGroupByComm.isChecked()){type = OverallReportExporter.OverallReportType.GROUPED_BY_COMMISSIONER; }
				if(optGroupByRepo.isChecked()){type = OverallReportExporter.OverallReportType.GROUPED_BY_WORK_REPORT; }
				if(chkIncludeImages.isChecked()){ includeImages = true; }
		    	_sqlAdapter.openToRead();
		    	// The site is read now so its name can form the mail subject after the export
		    	// finishes.
		    	final Baustelle b = _sqlAdapter.getConstructionSite(constructionId);
		    	_sqlAdapter.close();
		    	// A final copy of fileType, so the anonymous callbacks below can capture it.
		    	final OverallReportExporter.OverallReportFileType ft = fileType;
				OverallReportExporter exp = new OverallReportExporter(BaustellenActivity.this, _sqlAdapter, constructionId, type, fileType, includeImages, new IOverallReportExporterCallback() {
					@Override
					public void exportFinished(final File file) {
						// The exporter reports failure by passing a null file.
						if(file == null){
							//Error
			            	Toast.makeText(BaustellenActivity.this, getString(Settings.MyR.string.AN_ERROR_OCCURED), Toast.LENGTH_LONG).show();
						}else{
							AlertDialog sendDialog = new AlertDialog.Builder(BaustellenActivity.this)
				    		.setTitle(getString(Settings.MyR.string.OVERALL_REPORT))
				    		.setMessage(getString(Settings.MyR.string.FINISHED_MAIL_OR_SHARE))
				    		.setPositiveButton(getString(Settings.MyR.string.SEND), new DialogInterface.OnClickListener() {
				                public void onClick(final DialogInterface dialog, int which) {
				            		// Both CSV variants are sent as text/plain; only PDF uses
				            		// application/pdf.
				            		sendExportedDataMail(file, constructionId, b.getName() + ": " + getString(Settings.MyR.string.OVERALL_REPORT), ft == OverallReportExporter.OverallReportFileType.PDF ? "application/pdf" : "text/plain");
				                }
				            })
				            .setNeutralButton(getString(Settings.MyR.string.VIEW), new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int whichButton) {
									//Do nothing: This override is overwritten to prevent the dialog from being closed by default
				                }
				            })
				    		.setNegativeButton(getString(Settings.MyR.string.SAVE), new DialogInterface.OnClickListener() {
				                // Despite its label, this button hands the file to any app
				                // accepting ACTION_SEND; a missing file leads to no action.
				                public void onClick(DialogInterface dialog, int whichButton) {
				                	if(file.exists()){
										Uri path = Uri.fromFile(file);
										Intent intent = new Intent(Intent.ACTION_SEND);
										intent.setType(ft == OverallReportExporter.OverallReportFileType.PDF ? "application/pdf" : "text/plain");
										intent.putExtra(Intent.EXTRA_STREAM, path);
										// If no app can handle the share intent, an error toast is
										// shown.
										try {
											startActivity(intent);
										} catch (ActivityNotFoundException e) {
											Toast.makeText(BaustellenActivity.this, getString(Settings.MyR.string.AN_ERROR_OCCURED), Toast.LENGTH_LONG).show();
										}
									}
				                }
				            })
				    		.setIcon(Settings.MyR.drawable.ic_menu_export)
				            .create();
					
				    		sendDialog.show();
				    		// getButton returns the button only after show, so this must follow
				    		// show; replacing its listener keeps the dialog open after the file is
				    		// viewed.
				    		sendDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
			                    @Override
			                    public void onClick(View v) {
									Intent intent = new Intent();
									intent.setAction(android.content.Intent.ACTION_VIEW);
									intent.setDataAndType(Uri.fromFile(file), ft == OverallReportExporter.OverallReportFileType.PDF ? "application/pdf" : "text/plain");
									// Request code 10 is not handled in onActivityResult, so
									// whatever the viewer returns is ignored. Without a viewer
									// for the file type a toast says so.
									try {
										startActivityForResult(intent, 10);
									} catch (ActivityNotFoundException e) {
										Toast.makeText(BaustellenActivity.this, getString(ft == OverallReportExporter.OverallReportFileType.PDF ? Settings.MyR.string.NO_APPLICATION_AVAILABLE_FOR_PDF : Settings.MyR.string.AN_ERROR_OCCURED), Toast.LENGTH_LONG).show();
									}
			                    }
			                });
						}
					}
				});
				// The options dialog stays open while the export runs, so another report can be
				// started from it.
				exp.execute();
			}
		});
    	exportDialog.show();
    }
    
    /**
     * Exports one site to a file in the background; on success a dialog offers mailing or sharing
     * it, and on a null file nothing is shown.
     */
    private void exportConstructionZone(final int constructionId){
    	ConstructionSiteExport exporter = new ConstructionSiteExport(this, _sqlAdapter, constructionId, new IConstructionSiteExportCallback() {
			@Override
			public void exportFinished(final File file) {
				if(file != null){	
					AlertDialog exportDialog = new AlertDialog.Builder(BaustellenActivity.this)
		    		.setTitle(getString(Settings.MyR.string.EXPORT))
		    		.setMessage(getString(Settings.MyR.string.EXPORT_FINISHED_MAIL_OR_SHARE))
		    		.setPositiveButton(getString(Settings.MyR.string.SEND), new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		            		dialog.dismiss();
		            		// The subject joins the application name and the project label; the
		            		// MIME type comes from a string resource.
		            		sendExportedDataMail(file, constructionId, getString(Settings.MyR.string.APPLICATION_NAME_MAIN) + ": " + getString(Settings.MyR.string.CONSTRUCTION_PROJECT), getString(Settings.MyR.string.TEXT_PLAIN_MIME_TYPE));
		                }
		            })
		    		.setNegativeButton(getString(Settings.MyR.string.SAVE), new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	dialog.dismiss();
		                	if(file.exists()){
								Uri path = Uri.fromFile(file);
								Intent intent = new Intent(Intent.ACTION_SEND);
								// Shared as plain text, matching the text type used for the mail
								// above.
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_STREAM, path);
								try {
									startActivity(intent);
								} catch (ActivityNotFoundException e) {
									Toast.makeText(BaustellenActivity.this, getString(Settings.MyR.string.AN_ERROR_OCCURED), Toast.LENGTH_LONG).show();
								}
							}
		                }
		            })
		    		.setIcon(Settings.MyR.drawable.ic_menu_export)
		    		.show();
				}
			}
		});
    	exporter.execute();
    }
    
    /**
     * Reads the site's stakeholders to build the mail recipients. With at least one receiver, the
     * user picks addresses in a dialog and the joined string becomes the mailto address; with
     * none, the mail opens with an empty address.
     */
    private void sendExportedDataMail(final File file, final int cId, final String subjectText, final String mimeType){
    	_sqlAdapter.openToRead();
    	Baustelle cs = _sqlAdapter.getConstructionSite(cId);
    	_sqlAdapter.close();
   		List<Receiver> receivers = ReceiverDialogHelper.stakeHolderToReceiver(cs.getStakeholder(), false);
   		if(receivers.size() >= 1){
			// shareExportData runs only from receiversChoosen, so nothing is sent until the user
			// confirms a choice.
			ReceiverDialogHelper recDialog = new ReceiverDialogHelper(this, receivers, new IReceiverDialogCallback() {
				@Override
				public void receiversChoosen(String[] mails) {
					String mailAddress = ReceiverDialogHelper.mailArrayToMailString(mails);
			   		shareExportData(file, mailAddress, subjectText, mimeType);	
				}
			});
			recDialog.showDialog();
   		}
   		else{
   			shareExportData(file, "", subjectText, mimeType);
   		}
    }
    
    private void shareExportData(File file, String mailString, String subject, String mimeType){
    	// Builds a mailto intent with subject, body text and the file as a stream, and lets the
    	// user pick the mail app through a chooser.
    	Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
    	intent.setType(mimeType);
    	intent.setData(Uri.parse("mailto:" + mailString.toString()));
    	intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, getString(Settings.MyR.string.SEE_ATTACHEMENT));

        // The intent starts only if the file exists and is readable; otherwise a toast reports the
        // attachment error and nothing is sent.
        if(file.exists() && file.canRead()){
    	    Uri uri = Uri.fromFile(file);
    	    intent.putExtra(Intent.EXTRA_STREAM, uri);
    	    startActivity(Intent.createChooser(intent, getString(Settings.MyR.string.EXPORT)));
		}
		else{
	    	Toast.makeText(BaustellenActivity.this, getString(Settings.MyR.string.ATTACHEMENT_ERROR), Toast.LENGTH_SHORT).show();
		}
    }
    
    /**
     * Re-queries all sites and binds them to the list. The old cursor is removed from activity
     * management before it is closed, and the new one is managed so it follows the activity's
     * lifecycle.
     */
    private void loadConstructionSites() {
        _sqlAdapter.openToRead();
        if (baustellenCursor != null) {
            stopManagingCursor(baustellenCursor);
            baustellenCursor.close();
        }
        baustellenCursor = _sqlAdapter.getAllConstructionSites();
        // Each call queries a fresh cursor and lets the activity manage it, so the cursor follows
        // the activity's lifecycle. The cursor of the previous call is released above.
        startManagingCursor(baustellenCursor);

        // from and to pair up by index: Name to the name text, Auftraggeber to the client text,
        // Kostenstelle to the cost text and Erledigt to the check image.
        String[] from = new String[] { "Name", "Auftraggeber", "Kostenstelle", "Erledigt"};
        int[] to = new int[] { Settings.MyR.id.txtBaustellenName, Settings.MyR.id.txtKunde, Settings.MyR.id.txtKosten, Settings.MyR.id.imgChecked };

        SimpleCursorAdapter baustellen = new SimpleCursorAdapter(this, Settings.MyR.layout.baustellen_listrow, baustellenCursor, from, to);
        baustellen.setViewBinder(new ViewBinder() {
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				boolean response = false;
				if (view.getId() == Settings.MyR.id.imgChecked) {
	                ImageView imageView = (ImageView) view;

	                if (cursor.getInt(columnIndex) == 0) {
	                	imageView.setImageDrawable(getResources().getDrawable(android.R.drawable.checkbox_off_background));
	                } else {
	                	imageView.setImageDrawable(getResources().getDrawable(android.R.drawable.checkbox_on_background));
	                }
	                response = true;
	            }
				return response;
			}
        });
        
        listBaustellen.setAdapter(baustellen);
        _sqlAdapter.close();
    }
    
    /**
     * Passes the database id, not the list position, under the ID key.
     */
    private void openWorkActivity(final int index) {
    	Intent i = new Intent(this, RegieberichtActivity.class);
    	i.putExtra(getString(Settings.MyR.string.ID), getConstructionId(index));
    	startActivity(i);
    }
    
    @Override
	protected Dialog onCreateDialog(int id) {
    	// Called only the first time the menu dialog is shown; later showings reuse the cached
    	// dialog, so onPrepareDialog refreshes its title.
    	if (id == CONTEXT_MENU_ID) {
			return iconContextMenu.createMenu(getConstructionTitle(listActiveItem));
    	}
    	else{
    		return super.onCreateDialog(id);
    	}
    }
    
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
    	if (id == CONTEXT_MENU_ID) {
			dialog.setTitle(getConstructionTitle(listActiveItem));
    	}
    }
    
    /**
     * Uses the cursor row at that position as returned by the cursor adapter; column 1 is taken as
     * the title, column 0 as the id and column 4 as the done flag, so these helpers depend on the
     * column order of getAllConstructionSites.
     */
    private String getConstructionTitle(int posInListView){
    	Cursor row = (Cursor) listBaustellen.getItemAtPosition(posInListView);
    	return row.getString(1);
    }
    
    private int getConstructionId(int posInListView){
    	Cursor row = (Cursor) listBaustellen.getItemAtPosition(posInListView);
    	// The id is read as text and parsed; a value that is not a whole number throws
    	// NumberFormatException.
    	return Integer.valueOf(row.getString(0));
    }
    
    private boolean getConstructionState(int posInListView){
    	Cursor row = (Cursor)listBaustellen.getItemAtPosition(posInListView);
    	// Any value above 0 counts as done; 0 or a negative value counts as not done.
    	return (Integer.valueOf(row.getInt(4)) > 0);
    }
    
    /**
     * Its single View parameter matches the signature Android requires for click handlers named in
     * a layout's onClick attribute.
     */
    public void addConstructionSite(View v) {
    	Intent i = new Intent(this, BaustelleHinzufuegen.class);
    	addEmployeesToIntent(i);
        startActivityForResult(i, RESULT_ADD_CONSTRUCTION);
    }
    
	/**
	 * Copies all employees (columns 0, 1, 3 and 5) and all qualifications into the intent. Each
	 * qualification is encoded as id, "___index___", name, e.g. 7 and Welder give
	 * 7___index___Welder.
	 */
	private void addEmployeesToIntent(Intent i) {
		ArrayList<Employee> empl = new ArrayList<Employee>();
		_sqlAdapter.openToRead();
    	Cursor allEmployees = _sqlAdapter.getAllEmployees();
    	// moveToFirst returns false on an empty cursor, so an empty table yields an empty list
    	// while the extra is still put.
    	boolean b = allEmployees.moveToFirst();
    	while (b)
    	{
    		empl.add(new Employee(allEmployees.getInt(0),
    							  allEmployees.getString(1),
    							  allEmployees.getInt(3),
    							  allEmployees.getString(5)));
    		b = allEmployees.moveToNext();
    	}
    	allEmployees.close();
    	
    	Cursor allQualifications = _sqlAdapter.getAllQualifications();
    	ArrayList<String> qual = new ArrayList<String>();
        b = allQualifications.moveToFirst();
        while (b)
        {
        	qual.add(allQualifications.getInt(0) + "___index___" + allQualifications.getString(1));
        	b = allQualifications.moveToNext();
        }
        allQualifications.close();
        // Closed only after both queries, since both cursors are read while the adapter is open.
        _sqlAdapter.close();
        
        i.putParcelableArrayListExtra("employees", empl);
        i.putStringArrayListExtra("qualifications", qual);
	}
    
    public void openStammdaten(View v) {
    	Intent i = new Intent(this, StammdatenActivity.class);
        // onActivityResult has no branch for this code; the list is still reloaded by onResume on
        // return.
        startActivityForResult(i, RESULT_CONFIGURE);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK changes the database, so a cancelled add or edit leaves it unchanged; the
		// list is refreshed afterwards by onResume.
		if (requestCode == RESULT_ADD_CONSTRUCTION)	{
			if (resultCode == Activity.RESULT_OK) {
				_sqlAdapter.openToWrite();
				ArrayList<StakeHolder> stakeholders = data.getParcelableArrayListExtra("stakeholders");
            	// The returned stakeholder list is turned into an array for insert; name, client
            	// and cost come from string extras keyed by resource strings.
            	_sqlAdapter.insert(data.getStringExtra(getString(Settings.MyR.string.NAME_ID)), data.getStringExtra(getString(Settings.MyR.string.CLIENT_ID)), data.getStringExtra(getString(Settings.MyR.string.COSTS_ID)), stakeholders.toArray(new StakeHolder[stakeholders.size()]));
            	_sqlAdapter.close();
			}
		}
		else if(requestCode == RESULT_EDIT_CONSTRUCTION){
			if (resultCode == Activity.RESULT_OK) {
				_sqlAdapter.openToWrite();
				ArrayList<StakeHolder> stakeholders = data.getParcelableArrayListExtra("stakeholders");
	        	// The record to update is chosen by the ID extra set in the edit branch of the
	        	// menu, with -1 if the extra is absent.
	        	_sqlAdapter.editConstructionZone(data.getIntExtra(getString(Settings.MyR.string.ID), -1), data.getStringExtra(getString(Settings.MyR.string.NAME_ID)), data.getStringExtra(getString(Settings.MyR.string.CLIENT_ID)), data.getStringExtra(getString(Settings.MyR.string.COSTS_ID)), stakeholders.toArray(new StakeHolder[stakeholders.size()]));
	        	_sqlAdapter.close();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
