/*
 * Shows a difficulty picker over the game screen and stores the choice in nanido, which GameView
 * reads for lives, the high-score slot and the difficulty label. The activity also publishes
 * itself as a static context for GameView's score file access, and its options menu opens an about
 * dialog.
 */
package giw.myapplication;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

public class MyActivity extends Activity {
	/**
	 * Set in onCreate; GameView.saveScore and loadScore open files through it, so it must be set
	 * before a GameView is built.
	 */
	public static Context 	context;
	/**
	 * Index 0..2 into str_nanido, GameView.hi_score and the lives table; it stays 0 until an item
	 * is picked.
	 */
	public static int 		nanido = 0;
	static public String[]  str_nanido = new String[] {"EASY", "NORMAL", "HARD"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		AlertDialog.Builder builder = new AlertDialog.Builder(MyActivity.this);
		builder.setTitle("ゲームモードを選んで！");
		// which is the picked item's position, matching the order of str_nanido.
		builder.setItems(str_nanido, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				nanido = which;
				Toast.makeText(
						MyActivity.this, "画面をタッチでゲームスタート！", Toast.LENGTH_SHORT).show();
			}
		});
		// show does not block, so the layout is set up underneath while the dialog is open.
		builder.show();

		setContentView(R.layout.activity_my);
		}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.my, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item shows version text instead of settings.
		if (id == R.id.action_settings) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(MyActivity.this);
			dlg.setTitle("Version 1.00");
			dlg.setMessage("Copyright Sample Works");
			dlg.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
