/*
 * Creates or edits a transfer movement for one packaging unit, with the unit's processing mode
 * deciding which fields show and what is saved. onCreate loads the unit, its latest movement and
 * first stock record, fills the storage and legal-title autocompletes, and either starts a new
 * document or loads the stored one. Saving runs validateAndSave then saveMovement, which check
 * title, delivery note and storage place before inserting or updating; a new EGYEDI or CSOPORTOS
 * movement also gets zero-count items. With print requested, showPrintDialog closes the movement
 * on its first print, then printAndFinish prints over Bluetooth and finishes.
 */
package hu.melrevel.eta.atszallit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import hu.melrevel.eta.R;
import hu.melrevel.eta.model.EnclosingUnit;
import hu.melrevel.eta.model.ForestArea;
import hu.melrevel.eta.model.ItemRecord;
import hu.melrevel.eta.model.StockItem;
import hu.melrevel.eta.model.StockMovement;
import hu.melrevel.eta.print.BluetoothPrinter;
import hu.melrevel.eta.print.ReceiptFormatter;
import hu.melrevel.eta.keszlet.KeszletHelper;
import hu.melrevel.eta.util.AutoCompleteZeroHackTextView;
import hu.melrevel.eta.util.EtaDatabaseHelper;
import hu.melrevel.eta.util.ProcessingMode;
import hu.melrevel.eta.util.ProductionOperation;
import hu.melrevel.eta.util.VolumeCalculator;
import hu.melrevel.eta.util.ViewValueUtils;
import hu.melrevel.module.common.AppUtils;

import java.util.Arrays;
import java.util.List;

public class KeszletmozgasAtszallitasActivity extends TransferBaseActivity {
	private EnclosingUnit unit;
	/**
	 * First stock record of the unit; null when there is none, which refreshQuantity and the
	 * new-document setup both handle.
	 */
	private ItemRecord stock;
	/**
	 * Latest movement of the unit, possibly null; validateAndSave saves nothing without it.
	 */
	private StockMovement previous;
	/**
	 * Names of the active storage places and of the allowed legal titles; typed text is accepted
	 * only if it equals one of them exactly.
	 */
	private String[] storageNames;
	private String[] licenseNames;
    private AutoCompleteZeroHackTextView storageAutoComplete;
    private AutoCompleteZeroHackTextView licenseAutoComplete;

    /**
     * For each item record of the packaging unit, adds a stock item with zero pieces under
     * movement id. Needs the id returned by insertMovement, so it runs only after the insert.
     */
    private void addStockItems(Long id) {
        // EGYEDI reads listDetailedSummaries, any other mode listRecordSummaries; since the caller
        // runs this only for EGYEDI and CSOPORTOS, the second branch serves CSOPORTOS.
        List<ItemRecord> records = ProcessingMode.EGYEDI.equals(ProcessingMode.valueOf(unit.type)) ? EtaDatabaseHelper.getInstance(this).listDetailedSummaries(packagingUnitId) : EtaDatabaseHelper.getInstance(this).listRecordSummaries(packagingUnitId);
        StockItem stockItem;
        for (ItemRecord record :records) {
            stockItem = new StockItem();
            stockItem.stockMovementId = id;
            // Items start at zero pieces; deleteZeroItems removes those still at zero when the
            // movement is closed at first print.
            stockItem.count = 0;
            // The record's count field becomes the diameter, the same key the item adapter uses to
            // match summary counts.
            stockItem.diameter = record.count;
            stockItem.length = record.quantity;
            stockItem.internalId = record.extraNote;
            // valueOf throws if the unit type matches no ProcessingMode constant; the same holds
            // wherever the mode is parsed here.
            ProcessingMode mode = ProcessingMode.valueOf(unit.type);
            stockItem.speciesCode = record.code;

            // EGYEDI inserts one item per record; otherwise the item goes through
            // insertOrMergeMovementItemBySpecies with the record's code.
            if (ProcessingMode.EGYEDI.equals(mode)){
                EtaDatabaseHelper.getInstance(this).insertMovementItem(stockItem);
            } else {
                EtaDatabaseHelper.getInstance(this).insertOrMergeMovementItemBySpecies(stockItem, record.code);
            }
        }
    }

	private void validateAndSave(boolean print) {
		if (previous != null) {
			String checkValue; 
			
			// These fields are copied into document before the title check, so a rejected title
			// still leaves them on the in-memory document.
			document.extraFour = ViewValueUtils.readText(this, R.id.szallito);
			document.extraSix = ViewValueUtils.readText(this, R.id.szallitojegy);
			document.batchName = storageAutoComplete.getText().toString();
			checkValue = licenseAutoComplete.getText().toString();
			// List.contains uses equals, so the match is exact and case-sensitive; an empty field
			// fails unless an empty title is listed. On failure only an alert is shown and nothing
			// is saved.
			if (!Arrays.asList(licenseNames).contains(checkValue)) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(R.string.alert);
				alert.setMessage(R.string.alert_jogcim_msg);
				alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				alert.show();
			} else {
				document.batchExtra = checkValue;

				ProcessingMode mode = ProcessingMode.valueOf(unit.type);
				switch (mode) {
					case EGYEDI: {
						saveMovement(print);
						break;
					}
					case CSOPORTOS: {
						// Only CSOPORTOS sets quantityFrom here; for SARANG and APRITEK
						// refreshQuantity has already set it from the typed quantity, and EGYEDI
						// leaves it untouched.
						document.quantityFrom = KeszletHelper.getLength(stock, previous);
						saveMovement(print);
						break;
					}
					case SARANG: {
						saveMovement(print);
						break;
					}
					case APRITEK: {
						saveMovement(print);
						break;
					}
				}
			}
		}
	}
    
	/**
	 * Runs only for SARANG and APRITEK. The typed quantity is stored negated, so 12.5 becomes
	 * -12.5, and an empty or unreadable field becomes 0. Length is then derived from the record;
	 * a new document for a unit without stock has no species or sizes to derive it from.
	 */
	private void refreshQuantity() {
		TextView lengthOfStockItems = (TextView) findViewById(R.id.hosszusag);
		Double quantity = 0.0;
		Integer length = 0;
		if (stock == null && stockMovementId == 0L) {
			return;
		}
		ProcessingMode mode = ProcessingMode.valueOf(unit.type);
		switch (mode) {
			// EGYEDI and CSOPORTOS never show the length label, so nothing is recomputed for them.
			case EGYEDI:
				return;
			case CSOPORTOS:
				return;
			case SARANG: {
				document.phase = KeszletHelper.getDiameter(stock, previous);
				quantity = ViewValueUtils.readRounded(this, R.id.mennyiseg, ProcessingMode.SARANG);
				if (quantity != null) {
					document.unitPrice = quantity * -1;
				} else {
					document.unitPrice = 0d;
				}
				// SARANG derives the count through the context-taking calculator, APRITEK from the
				// document alone; both receive the document with phase and unitPrice set just
				// above.
				length = VolumeCalculator.calcPieceCountForRecord(this, document);
				// A zero result returns early, leaving document.quantityFrom and the label at their
				// previous values.
				if (!length.equals(0)) {
					document.quantityFrom = length;
				} else {
					return;
				}
				break;
			}
			case APRITEK: {
				document.phase = KeszletHelper.getDiameter(stock, previous);
				quantity = ViewValueUtils.readRounded(this, R.id.mennyiseg, ProcessingMode.APRITEK);
				if (quantity != null) {
					document.unitPrice = quantity * -1;
				} else {
					document.unitPrice = 0d;
				}
				length = VolumeCalculator.calcCountFromRecord(document);
				if (!length.equals(0)) {
					document.quantityFrom = length;
				} else {
					return;
				}
				break;
			}
		}
		// Shows the absolute value, so a negative quantityFrom appears without its sign.
		lengthOfStockItems.setText(Integer.toString(Math.abs(document.quantityFrom)));
	}
    
    /**
     * Runs the same validation and save as the menu action, but with print set, so a successful
     * save ends in the print dialog.
     */
    public void onBizonylatNyomtatasClick(View view) {
    	validateAndSave(true);
    }
    
    private void showPrintDialog(final int resultValue) {
    	// Reloads the document from the database, which saveMovement has just written, so the
    	// dialog works on stored values.
    	document = EtaDatabaseHelper.getInstance(this).loadMovementById(stockMovementId);
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	String title = getString(R.string.bizonylatNyomtatasa);
    	builder.setMessage(title);
    			builder.setPositiveButton(R.string.bizonylatNyomtatasa, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                   		// the stock is checked and the movement closed only before its first print
                   		if(document.orderLine == 0) {
                   		  // -1 means the stock check passed; any other value is passed to
                   		  // Toast.makeText as a string resource id, and nothing is closed or
                   		  // printed.
                   		  int result =  KeszletHelper.checkStockAvailability(KeszletmozgasAtszallitasActivity.this, unit, document, false);

                            if(result == -1) {
                                                           
                                // orderLine 1 marks the movement as printed, so a reprint skips
                                // the check and closing. These fields are set before
                                // updateMovement so they are stored before the movement is closed,
                                // its zero items removed and the stock place's items updated.
                                document.orderLine = 1;
                                document.documentNumber = AppUtils.currentStamp();
                                document.itemDescription = EtaDatabaseHelper.getInstance(KeszletmozgasAtszallitasActivity.this).nextVoucherNumber();
                                EtaDatabaseHelper.getInstance(KeszletmozgasAtszallitasActivity.this).updateMovement(document);
                                EtaDatabaseHelper.getInstance(KeszletmozgasAtszallitasActivity.this).markStockMovementClosed(stockMovementId);
                                EtaDatabaseHelper.getInstance(KeszletmozgasAtszallitasActivity.this).deleteZeroItems(stockMovementId);
                                KeszletHelper.updateStockItems(
                                   EtaDatabaseHelper.getInstance(KeszletmozgasAtszallitasActivity.this).findLocationById(stockPlaceId).orgUnits,
                             stockPlaceId,
                             packagingUnitId,
                             KeszletmozgasAtszallitasActivity.this);

                                printAndFinish(resultValue);

                            } else {
                                Toast.makeText(KeszletmozgasAtszallitasActivity.this, result, Toast.LENGTH_SHORT).show();
                            }

                   		} else {
                   		    printAndFinish(resultValue);
                        }
                   }
					
                });
    			// Cancel leaves the saved movement in place and the activity open.
    			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {}
                });
        builder.show();
    }
    
    private void saveMovement(boolean print)
    {
   		// A delivery note is required: null or empty stops the save with an alert.
   		if (document.extraSix == null || "".equals(document.extraSix)) {
   			AlertDialog.Builder alert = new AlertDialog.Builder(this);
   			alert.setTitle(R.string.alert);
   			alert.setMessage(R.string.alert_szallitojegy_msg);
   			alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
   					
   				@Override
   				public void onClick(DialogInterface dialog, int which) {
   				}
   			});
   			alert.show();
                           
    	} else {
    		// The storage place must equal one of the active location names read in onCreate.
    		if (!Arrays.asList(storageNames).contains(document.batchName)) {
    			AlertDialog.Builder alert = new AlertDialog.Builder(this);
    			alert.setTitle(R.string.alert);
    			alert.setMessage(R.string.alert_keszlethely_msg);
    			alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                       
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    				}
    			});
    			alert.show();
    		} else {
    			if (0L == stockMovementId) {
    				// The returned id replaces 0 in stockMovementId, so if the print dialog is
    				// cancelled and the user saves again, the update branch runs instead of a
    				// second insert.
    				stockMovementId = EtaDatabaseHelper.getInstance(this).insertMovement(document);
                    ProcessingMode mode = ProcessingMode.valueOf(unit.type);
                    // Result code 2 marks a new movement with items created, 3 a new SARANG or
                    // APRITEK movement without items, and 1 below an updated existing one.
                    if(ProcessingMode.CSOPORTOS.equals(mode) || ProcessingMode.EGYEDI.equals(mode)) {
                        // Items are created only for the modes that track diameters, using the id
                        // just returned by insertMovement.
                        this.addStockItems(stockMovementId);
                        if (print) {
                            showPrintDialog(2);
                        } else {
                            finishWithResult(2);
                        }
                    } else {
                        if (print) {
                            showPrintDialog(3);
                        } else {
                            finishWithResult(3);
                        }
                    }
                                
    			} else {
    				// An existing document is written back through updateMovement, the same call used
    				// when closing at print time.
    				EtaDatabaseHelper.getInstance(this).updateMovement(document);  
                    if (print) {
                        showPrintDialog(1);
                    } else {
                        finishWithResult(1);
                    }
                    
    			}
    		}
    		
    	}
    }
    
    private void printAndFinish(int resultValue) {
    	try {
            // Any exception from formatting or printing only shows a toast; the activity still
            // finishes with the result, and the movement stays saved and, on first print, closed.
            BluetoothPrinter.print(this, ReceiptFormatter.formatDocumentById(this, stockMovementId));
    	} catch (Exception e) {
    		Toast.makeText(KeszletmozgasAtszallitasActivity.this, R.string.printErrorMsg, Toast.LENGTH_SHORT).show();
    	}
        finishWithResult(resultValue);
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_keszletmozgas_atszallitas);
        // All lookups are keyed by packagingUnitId. unit must exist, since its
        // processingMode drives every branch below.
        unit = EtaDatabaseHelper.getInstance(this).findEnclosingUnitById(packagingUnitId);
        // Both lookups may return null; KeszletHelper receives both whenever the new document
        // needs a size or wood type.
        previous = EtaDatabaseHelper.getInstance(this).loadLatestMovementByUnit(packagingUnitId);
		stock = EtaDatabaseHelper.getInstance(this).findFirstByEnclosingUnit(packagingUnitId);
		List<ForestArea> locations = EtaDatabaseHelper.getInstance(this).findActiveLocations();
		// Copied into an array because the autocomplete adapter and the later contains checks both
		// use it.
		storageNames = new String[locations.size()];
		for (int i = 0; i < locations.size(); i++) {
			storageNames[i] = locations.get(i).name;
		}
        storageAutoComplete = (AutoCompleteZeroHackTextView) findViewById(R.id.keszlethelyAutoComplete);
		ArrayAdapter<String> storageAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, storageNames);
		storageAutoComplete.setThreshold(0);
		storageAutoComplete.setAdapter(storageAdapter);

        // EGYEDI and CSOPORTOS hide the length row; SARANG and APRITEK show the quantity field and
        // recompute the length on each text change.
        ProcessingMode mode = ProcessingMode.valueOf(unit.type);
		switch (mode) {
			case EGYEDI:
				findViewById(R.id.hosszusagTV).setVisibility(View.GONE);
				findViewById(R.id.hosszusag).setVisibility(View.GONE);
				break;
			case CSOPORTOS:
				findViewById(R.id.hosszusagTV).setVisibility(View.GONE);
				findViewById(R.id.hosszusag).setVisibility(View.GONE);
				break;
			case SARANG:
			case APRITEK: {
				findViewById(R.id.mennyisegTV).setVisibility(View.VISIBLE);
				EditText quantity = (EditText) findViewById(R.id.mennyiseg);
				quantity.setVisibility(View.VISIBLE);
				quantity.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
					}
					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						refreshQuantity();
					}
				});
				break;
			}
		}

		// A new document starts with orderLine 0 (not yet printed), the current time as date, and
		// the stock record's quantity, if there is one, prefilled.
		if (stockMovementId == 0L) {
			document = new StockMovement();
			document.orderId = packagingUnitId;
			document.orderLine = 0;
			document.customerCode = ProductionOperation.TERMELESATSZALLITAS.toString();
			document.quantityTo = KeszletHelper.getWidth(stock, previous);
			document.quantityUnit = KeszletHelper.getHeight(stock, previous);
			if(stock != null ) {
                document.customerName = stock.code;
                document.orderCode = stock.label;
            }
            document.projectCode = KeszletHelper.getWoodType(stock, previous);
			document.partNumber = AppUtils.currentStamp();
			TextView date = (TextView) findViewById(R.id.datumTitle);
			date.setText(AppUtils.formatStamp(document.partNumber));
			// Prefills the quantity from the stock record's weight, or from null when there is no
			// record, formatted for the unit's type.
			ViewValueUtils.setStringText(this, R.id.mennyiseg, ViewValueUtils.formatByCategoryName(stock != null ? stock.weight : null, unit.type));
			List<ItemRecord> dbList = EtaDatabaseHelper.getInstance(this).listRecordSummaries(packagingUnitId);
			// Shows the first summary's count in the diameter label; an empty summary leaves the
			// label as laid out.
			if (dbList.size() > 0) {
				ViewValueUtils.setIntText(this, R.id.atmeroTitle, dbList.get(0).count);
			}
			if (getActionBar() != null) {
				getActionBar().setTitle(getString(R.string.keszletmozgasAtszallitasa));
			}
		} else {
			// An existing document is shown as stored, with the quantity field filled only for
			// SARANG and APRITEK.
			document = EtaDatabaseHelper.getInstance(this).loadMovementById(stockMovementId);
			TextView date = (TextView) findViewById(R.id.datumTitle);
			date.setText(AppUtils.formatStamp(document.partNumber));
            ViewValueUtils.setStringText(this, R.id.szallito, document.extraFour);
            ViewValueUtils.setStringText(this, R.id.szallitojegy, document.extraSix);
			storageAutoComplete.setText(document.batchName);

            mode = ProcessingMode.valueOf(unit.type);
			switch (mode) {

				case SARANG:
				case APRITEK:
					ViewValueUtils.setStringText(this, R.id.mennyiseg, ViewValueUtils.formatByCategoryName(document.unitPrice, unit.type));
					break;
			}
			if (getActionBar() != null) {
				getActionBar().setTitle(getString(R.string.keszletmozgasModositisa));
			}
		}
        TextView befoglaloEgyseg = (TextView) findViewById(R.id.befoglaloEgyseg);
        befoglaloEgyseg.setText(unit.identifier);
        ViewValueUtils.showStockInfo(packagingUnitId, this);

        // Runs after document is set, since it writes phase, unitPrice and quantityFrom into it;
        // where the mode allows, it fills the length label from the quantity already in the field.
        refreshQuantity();

        // The allowed legal titles depend on customerCode, which for a new document is always
        // TERMELESATSZALLITAS.
        List<String> licenses = EtaDatabaseHelper.getInstance(this).findTitleNames(document.customerCode);
		licenseNames = new String[licenses.size()];
		for (int i = 0; i < licenses.size(); i++) {
			licenseNames[i] = licenses.get(i);
		}
        licenseAutoComplete = (AutoCompleteZeroHackTextView) findViewById(R.id.jogcimAutoComplete);
		ArrayAdapter<String> licenseAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, licenseNames);
		licenseAutoComplete.setThreshold(0);
		licenseAutoComplete.setAdapter(licenseAdapter);
		// Shows the stored title, if any, so an edit can be saved without retyping it.
		licenseAutoComplete.setText(document.batchExtra);
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_keszletmozgas_kiadasa, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		// The menu save never prints; printing starts from onBizonylatNyomtatasClick.
		case R.id.action_save:
			validateAndSave(false);
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}		
		
		return result;
	}

	


}
