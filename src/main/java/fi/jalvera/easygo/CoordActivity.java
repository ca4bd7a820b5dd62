package fi.jalvera.easygo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class CoordActivity extends Activity {

	int oldtype = 0;
	int coordx = 0;
	int coordy = 0;
	double tmp_wgs_lat = 0.0;
	double tmp_wgs_lon = 0.0;
	int keyDel1;
	int keyDel2;
	String lastXText= "";
	String lastYText = "";
	boolean converting = true;

	EditText coordactivity_coordx_textview;
	EditText coordactivity_coordy_textview;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.coordactivity);

		Bundle incoming = this.getIntent().getExtras();

		if(incoming != null) {
			// The incoming values are shown as type 0, since oldtype starts at 0. Missing extras
			// leave both at 0.
			this.coordx = incoming.getInt("COORDX");
			this.coordy = incoming.getInt("COORDY");
		}

		Spinner coordactivity_coordsys_spinner = (Spinner) findViewById(R.id.coordactivity_coordsys);
		// The array order defines the type numbers used everywhere: 0 TM35FIN, 1 YKJ, 2
		// degrees-minutes-seconds, 3 degrees-minutes, 4 decimal degrees.
		String[] types = {"ETRS89-TM35FIN", "YKJ tasok.", "WGS84 DD.MM.SS.s", "WGS84 DD.MM.mmmm", "WGS84 DD.ddddd"};
		ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, types);
		adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		coordactivity_coordsys_spinner.setAdapter(adapter1);

		coordactivity_coordsys_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// converting stays true while convert rewrites both fields, so the watchers ignore
				// that text. oldtype is updated only afterwards because convert parses the fields
				// by the previous type.
				converting = true;
				try {
					convert(oldtype, position);
					oldtype = position;
				} catch(NumberFormatException | ArrayIndexOutOfBoundsException e) {
					// An empty or unreadable field goes back to the previous type with its text as
					// typed. That reselection fails here again and is let be.
					if(position != oldtype) {
						Toast.makeText(CoordActivity.this, "Virhe: tarkista koordinaatit", Toast.LENGTH_SHORT).show();
						parentView.setSelection(oldtype);
					}
				}
				converting = false;
			}
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		this.coordactivity_coordx_textview = (EditText) this.findViewById(R.id.coordactivity_coordx);
		this.coordactivity_coordy_textview = (EditText) this.findViewById(R.id.coordactivity_coordy);

		this.coordactivity_coordx_textview.setText(String.valueOf(this.coordx));
		this.coordactivity_coordy_textview.setText(String.valueOf(this.coordy));

		this.coordactivity_coordx_textview.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(
						!converting &&
						oldtype != 0 &&
						oldtype != 1
				) {
					boolean ok = true;
					// Split takes a regex, so the dot is escaped; an unescaped "." would match
					// every character.
					String[] test = coordactivity_coordx_textview.getText().toString().split("\\.");
					// Group length limits match the precision convert writes: type 2 allows two
					// characters per group, type 3 allows two for degrees and minutes and four
					// decimals, type 4 allows two for degrees and five decimals.
					for(int i=0; i<test.length; i++) {
						if(oldtype == 2) {
							if(test[i].length() > 2) {
								ok = false;
							}
						} else if(oldtype == 3) {
							if(i == 0 || i == 1) {
								if(test[i].length() > 2) {
									ok = false;
								}
							} else {
								if(test[i].length() > 4) {
									ok = false;
								}
							}
						} else if(oldtype == 4) {
							if(i == 0) {
								if(test[i].length() > 2) {
									ok = false;
								}
							} else {
								if(test[i].length() > 5) {
									ok = false;
								}
							}
						} else {
							ok = false;
						}
					}
					if(ok) {
						coordactivity_coordx_textview.setOnKeyListener(new View.OnKeyListener() {
							@Override
							public boolean onKey(View v, int keyCode, KeyEvent event) {
								// A DEL press sets keyDel1 so the text change it causes skips the
								// auto-dot and does not restore the dot just deleted. The flag is
								// cleared on that change.
								if(keyCode == KeyEvent.KEYCODE_DEL) {
									keyDel1 = 1;
								}
								return false;
							}
						});
						if(keyDel1 == 0) {
							if(oldtype == 2) {
								// Appends a dot when the text reaches length 2, 5 or 8, up to
								// three groups, so "24" becomes "24." and "24.56.30" becomes
								// "24.56.30.". The setText re-enters this watcher, but the new
								// length (3, 6 or 9) fails the modulo test, so no second dot
								// follows.
								if(((coordactivity_coordx_textview.getText().length()+1)%3) == 0 && coordactivity_coordx_textview.getText().toString().split("\\.").length <=3) {
									coordactivity_coordx_textview.setText(coordactivity_coordx_textview.getText() + ".");
									coordactivity_coordx_textview.setSelection(coordactivity_coordx_textview.getText().length());
								}
							} else if(oldtype == 3) {
								if(((coordactivity_coordx_textview.getText().length()+1)%3) == 0 && coordactivity_coordx_textview.getText().toString().split("\\.").length <=2) {
									coordactivity_coordx_textview.setText(coordactivity_coordx_textview.getText() + ".");
									coordactivity_coordx_textview.setSelection(coordactivity_coordx_textview.getText().length());
								}
							} else if(oldtype == 4) {
								if(((coordactivity_coordx_textview.getText().length()+1)%3) == 0 && coordactivity_coordx_textview.getText().toString().split("\\.").length <=1) {
									coordactivity_coordx_textview.setText(coordactivity_coordx_textview.getText() + ".");
									coordactivity_coordx_textview.setSelection(coordactivity_coordx_textview.getText().length());
								}
							}
							lastXText = coordactivity_coordx_textview.getText().toString();
						} else {
							lastXText = coordactivity_coordx_textview.getText().toString();
							keyDel1 = 0;
						}
					}
				}
			}
		});

		this.coordactivity_coordy_textview.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// For type 1 the loop below sets ok to false, so dots are added only for the
				// degree formats.
				if(
						!converting &&
						oldtype != 0
				) {
					boolean ok = true;
					String[] test = coordactivity_coordy_textview.getText().toString().split("\\.");
					for(int i=0; i<test.length; i++) {
						if(oldtype == 2) {
							if(test[i].length() > 2) {
								ok = false;
							}
						} else if(oldtype == 3) {
							if(i == 0 || i == 1) {
								if(test[i].length() > 2) {
									ok = false;
								}
							} else {
								if(test[i].length() > 4) {
									ok = false;
								}
							}
						} else if(oldtype == 4) {
							if(i == 0) {
								if(test[i].length() > 2) {
									ok = false;
								}
							} else {
								if(test[i].length() > 5) {
									ok = false;
								}
							}
						} else {
							ok = false;
						}
					}
					if(ok) {
						coordactivity_coordy_textview.setOnKeyListener(new View.OnKeyListener() {
							@Override
							public boolean onKey(View v, int keyCode, KeyEvent event) {
								if(keyCode == KeyEvent.KEYCODE_DEL) {
									keyDel2 = 1;
								}
								return false;
							}
						});
						if(keyDel2 == 0) {
							if(oldtype == 2) {
								if(((coordactivity_coordy_textview.getText().length()+1)%3) == 0 && coordactivity_coordy_textview.getText().toString().split("\\.").length <=3) {
									coordactivity_coordy_textview.setText(coordactivity_coordy_textview.getText() + ".");
									coordactivity_coordy_textview.setSelection(coordactivity_coordy_textview.getText().length());
								}
							} else if(oldtype == 3) {
								if(((coordactivity_coordy_textview.getText().length()+1)%3) == 0 && coordactivity_coordy_textview.getText().toString().split("\\.").length <=2) {
									coordactivity_coordy_textview.setText(coordactivity_coordy_textview.getText() + ".");
									coordactivity_coordy_textview.setSelection(coordactivity_coordy_textview.getText().length());
								}
							} else if(oldtype == 4) {
								if(((coordactivity_coordy_textview.getText().length()+1)%3) == 0 && coordactivity_coordy_textview.getText().toString().split("\\.").length <=1) {
									coordactivity_coordy_textview.setText(coordactivity_coordy_textview.getText() + ".");
									coordactivity_coordy_textview.setSelection(coordactivity_coordy_textview.getText().length());
								}
							}
							lastYText = coordactivity_coordy_textview.getText().toString();
						} else {
							lastYText = coordactivity_coordy_textview.getText().toString();
							keyDel2 = 0;
						}
					}
				}
			}
		});

		// Text watchers become active only from here, after the initial setText calls.
		this.converting = false;
	}

	/**
	 * Parses the fields by this.oldtype into tmp_wgs_lat/lon, then writes them in totype. In
	 * degree formats the x field holds longitude and the y field latitude. Grid types must hold
	 * plain integers, since Integer.parseInt throws on empty or decimal text; the callers catch
	 * that and an unreadable degree field.
	 */
	public void convert(int fromtype, int totype) {

		if(this.oldtype == 1) {
			this.coordx = Integer.parseInt(this.coordactivity_coordx_textview.getText().toString());
			this.coordy = Integer.parseInt(this.coordactivity_coordy_textview.getText().toString());
			double[] wgs = CoordCalc.YKJtoWGS84(this.coordx, this.coordy);
			this.tmp_wgs_lat = wgs[0];
			this.tmp_wgs_lon = wgs[1];
		} else if(this.oldtype == 0) {
			this.coordx = Integer.parseInt(this.coordactivity_coordx_textview.getText().toString());
			this.coordy = Integer.parseInt(this.coordactivity_coordy_textview.getText().toString());
			double[] wgs = CoordCalc.TM35FINtoWGS84(this.coordx, this.coordy);
			this.tmp_wgs_lat = wgs[0];
			this.tmp_wgs_lon = wgs[1];
		} else if(this.oldtype == 2) {
			String tmpS1 = this.coordactivity_coordx_textview.getText().toString();
			String[] spl = tmpS1.split("\\.");
			String DD = spl[0];
			String MM = spl[1];
			// Whole seconds, as in "24.56.30", have no fourth part.
			String SSs = spl[2] + (spl.length > 3 ? "." + spl[3] : "");
			double dMM = Double.parseDouble(MM) + (Double.parseDouble(SSs)/60.0);
			double dDD = Double.parseDouble(DD) + (dMM)/60.0;
			this.tmp_wgs_lon = dDD;
			String tmpS2 = this.coordactivity_coordy_textview.getText().toString();
			spl = tmpS2.split("\\.");
			DD = spl[0];
			MM = spl[1];
			SSs = spl[2] + (spl.length > 3 ? "." + spl[3] : "");
			dMM = Double.parseDouble(MM) + (Double.parseDouble(SSs)/60.0);
			dDD = Double.parseDouble(DD) + (dMM)/60.0;
			this.tmp_wgs_lat = dDD;
		} else if(this.oldtype == 3) {
			String tmpS1 = this.coordactivity_coordx_textview.getText().toString();
			String[] spl = tmpS1.split("\\.");
			String DD = spl[0];
			// Type 3 is read as "24.56.5083", or "24.56" for whole minutes.
			String MM = spl[1] + (spl.length > 2 ? "." + spl[2] : "");
			double dMM = Double.parseDouble(MM);
			double dDD = Double.parseDouble(DD) + (dMM)/60.0;
			this.tmp_wgs_lon = dDD;
			String tmpS2 = this.coordactivity_coordy_textview.getText().toString();
			spl = tmpS2.split("\\.");
			DD = spl[0];
			dMM = Double.parseDouble(spl[1] + (spl.length > 2 ? "." + spl[2] : ""));			
			dDD = Double.parseDouble(DD) + (dMM)/60.0;
			this.tmp_wgs_lat = dDD;
		} else if(this.oldtype == 4) {
			String tmpS1 = this.coordactivity_coordx_textview.getText().toString();
			String tmpS2 = this.coordactivity_coordy_textview.getText().toString();
			this.tmp_wgs_lon = Double.parseDouble(tmpS1);
			this.tmp_wgs_lat = Double.parseDouble(tmpS2);
		}


		if(totype == 1) {
			int[] YKJz = CoordCalc.WGS84toYKJ(this.tmp_wgs_lat, this.tmp_wgs_lon);
			this.coordactivity_coordx_textview.setText(String.valueOf(YKJz[0]));
			this.coordactivity_coordy_textview.setText(String.valueOf(YKJz[1]));
			this.coordx = YKJz[0];
			this.coordy = YKJz[1];
			// After a grid conversion, coordx/coordy hold the result and the WGS84 scratch values
			// are cleared. The degree branches do the reverse.
			this.tmp_wgs_lat = 0.0;
			this.tmp_wgs_lon = 0.0;
		} else if(totype == 0) {
			int[] TM35FINz = CoordCalc.WGS84toTM35FIN(this.tmp_wgs_lat, this.tmp_wgs_lon);
			this.coordactivity_coordx_textview.setText(String.valueOf(TM35FINz[0]));
			this.coordactivity_coordy_textview.setText(String.valueOf(TM35FINz[1]));
			this.coordx = TM35FINz[0];
			this.coordy = TM35FINz[1];
			this.tmp_wgs_lat = 0.0;
			this.tmp_wgs_lon = 0.0;
		} else if(totype == 2) {
			this.coordx = 0;
			this.coordy = 0;

			// Both separators are forced to '.' so the output splits back on dots whatever the
			// device locale.
			DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);

			otherSymbols.setDecimalSeparator('.');
			otherSymbols.setGroupingSeparator('.');

			DecimalFormat astmin = new DecimalFormat("00", otherSymbols);
			DecimalFormat sek = new DecimalFormat("00.0", otherSymbols);

			double tmpDD = Math.floor(this.tmp_wgs_lon);
			double tmpMM = (this.tmp_wgs_lon-tmpDD)*60.0;
			double tmpSS = (tmpMM - Math.floor(tmpMM))*60.0;
			tmpMM = Math.floor(tmpMM);
			tmpSS = Math.floor(tmpSS*10.0)/10.0;

			this.coordactivity_coordx_textview.setText(astmin.format(tmpDD)+"."+astmin.format(tmpMM)+"."+sek.format(tmpSS));

			tmpDD = Math.floor(this.tmp_wgs_lat);
			tmpMM = (this.tmp_wgs_lat-tmpDD)*60.0;
			tmpSS = (tmpMM - Math.floor(tmpMM))*60.0;
			tmpMM = Math.floor(tmpMM);
			tmpSS = Math.floor(tmpSS*10.0)/10.0;

			this.coordactivity_coordy_textview.setText(astmin.format(tmpDD)+"."+astmin.format(tmpMM)+"."+sek.format(tmpSS));

		} else if(totype == 3) {
			this.coordx = 0;
			this.coordy = 0;

			DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);

			otherSymbols.setDecimalSeparator('.');
			otherSymbols.setGroupingSeparator('.');

			DecimalFormat ast = new DecimalFormat("00", otherSymbols);
			DecimalFormat min = new DecimalFormat("00.0000", otherSymbols);

			double tmpDD = Math.floor(this.tmp_wgs_lon);
			double tmpMM = (this.tmp_wgs_lon-tmpDD)*60.0;
			// Minutes are truncated to four decimals, for example 56.50836 becomes 56.5083.
			tmpMM = Math.floor(tmpMM*10000.0)/10000.0;

			this.coordactivity_coordx_textview.setText(ast.format(tmpDD)+"."+min.format(tmpMM));

			tmpDD = Math.floor(this.tmp_wgs_lat);
			tmpMM = (this.tmp_wgs_lat-tmpDD)*60.0;
			tmpMM = Math.floor(tmpMM*10000.0)/10000.0;

			this.coordactivity_coordy_textview.setText(ast.format(tmpDD)+"."+min.format(tmpMM));

		} else if(totype == 4) {
			this.coordx = 0;
			this.coordy = 0;

			int tmp1 = (int)Math.round(this.tmp_wgs_lon*100000.0);
			int tmp2 = (int)Math.round(this.tmp_wgs_lat*100000.0);

			String tmpS1 = String.valueOf(tmp1);
			String tmpS2 = String.valueOf(tmp2);

			// Inserting the dot after two digits assumes degrees between 10 and 99. For example,
			// 24.941806 becomes 2494181, which is shown as "24.94181".
			this.coordactivity_coordx_textview.setText(tmpS1.substring(0,2) + "." + tmpS1.substring(2));
			this.coordactivity_coordy_textview.setText(tmpS2.substring(0,2) + "." + tmpS2.substring(2));
		}

	}

	public void onViewClick(View view) {
		Intent tempintent = new Intent();
		try {
			// Grid types hold integer grid values, which are returned as they are; either grid is
			// told apart by the caller.
			if(this.oldtype == 0 || this.oldtype == 1) {
				this.coordx = Integer.parseInt(this.coordactivity_coordx_textview.getText().toString());
				this.coordy = Integer.parseInt(this.coordactivity_coordy_textview.getText().toString());
				tempintent.putExtra("COORDX", this.coordx);
				tempintent.putExtra("COORDY", this.coordy);
			} else {
				// Converting to the same type re-reads the fields into tmp_wgs_lat/lon, which are then
				// returned as YKJ.
				this.convert(this.oldtype, this.oldtype);
				int[] YKJz = CoordCalc.WGS84toYKJ(this.tmp_wgs_lat, this.tmp_wgs_lon);
				tempintent.putExtra("COORDX", YKJz[0]);
				tempintent.putExtra("COORDY", YKJz[1]);
			}
		} catch(NumberFormatException | ArrayIndexOutOfBoundsException e) {
			Toast.makeText(this, "Virhe: tarkista koordinaatit", Toast.LENGTH_SHORT).show();
			return;
		}
		setResult(RESULT_OK, tempintent);
		super.finish();
	}
}
