/*
 * Routes each launch intent to the screen that should handle it. When global initialization
 * succeeded and storage is mounted, onCreate dispatches at once. Otherwise it shows the startup
 * layout, and onStart shows either an error dialog or a background migration that dispatches when
 * it succeeds. Dispatch checks these in order: DRM acquisition links, shortcut creation (whose
 * result is relayed back), view intents carrying a URI, an explicit library request, and finally
 * the last recorded start screen in the "start" preferences. Every forwarded intent carries a copy
 * of the original intent under "reader_start_intent".
 */
package com.cyvevo.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fentaria.reader.R;
import com.cyvevo.bookland.util.AsyncTask;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.bookstall.LibraryActivity;
import com.cyvevo.bookstall.ShortcutLibraryActivity;
import com.cyvevo.bookstall.simpleandroid.FoldersActivity;
import com.cyvevo.bookstall.simpleandroid.adrm.AcsmUtil;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.opds.OpdsActivity;

public class StartActivity extends Activity {
    
    public static final String ACTION_MAIN = "android.intent.action.MAIN";
    public static final String ACTION_VIEW = "android.intent.action.VIEW";
    public static final String ACTION_OPEN = "com.fentaria.reader.intent.action.OPEN";
    public static final String ACTION_CLOSE = "com.fentaria.reader.intent.action.CLOSE";
    public static final String ACTION_BROWSE = "com.fentaria.reader.intent.action.BROWSE";

    /**
     * Matched in onActivityResult to relay the shortcut activity's result.
     */
    private static final int REQUEST_CODE_SHORTCUT = 2;
    /**
     * Snapshot of the launching intent taken at each dispatch, before any extras are added to it.
     */
    private Intent mStartIntent;
    /**
     * Set just before migration starts and cleared when it finishes. onStart runs again whenever
     * the activity returns to the foreground, and this stops a second migration from starting.
     */
    private boolean mMigrationRunning;
    
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        // Must be requested before any content is set, so it comes even before super.onCreate.
        getWindow().requestFeature( Window.FEATURE_NO_TITLE );
        
        super.onCreate( savedInstanceState );

        // Same condition as the early return in onStart, so exactly one of the two paths handles
        // the launch.
        if ( GlobalUtils.getInitializationError() == null && GlobalUtils.isDbStorageMounted() )
            dispatchToNextActivity(); // Fast launch, without splash screen, if we have access to resources and no init problem
        else {
            Log.e( "StartActivity", "<onCreate> ignoring intent since we have initialization error" );
            setContentView( R.layout.startup_layout );
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged( newConfig );
    }

    private void dispatchToNextActivity() {
        // Three intents are involved. mStartIntent is an untouched copy. The local copy has its
        // action replaced with MAIN after lastAction is saved. The activity's own intent keeps its
        // original action, which the shortcut test reads, and also gets the extra.
        mStartIntent = new Intent( getIntent() );
        Intent intent = new Intent(getIntent());
        intent.putExtra( "reader_start_intent", mStartIntent );
        
        Log.e( "StartActivity", "Intent: %s", intent );
        String lastAction = intent.getAction();
        intent.setAction( ACTION_MAIN );

        Intent i = getIntent();
        i.putExtra( "reader_start_intent", mStartIntent );

        // The data URI is first resolved through the download manager if needed, then handed to
        // the DRM acquisition flow.
        if ( GlobalUtils.checkAdobeDrm( getContentResolver(), i ) ) {
            Uri uri = i.getData();
            uri = GlobalUtils.getUriFromDownloadManagerIfNeeded( getContentResolver(), uri );
            AcsmUtil.startAdobeDrmAcsm( this, uri );
            finish();
        }
        else if ( Intent.ACTION_CREATE_SHORTCUT.equals( i.getAction() ) ) {
            Intent copy = new Intent( i );
            copy.setClass( getApplicationContext(), ShortcutLibraryActivity.class );
            // This activity stays open and finishes only when onActivityResult receives the
            // result.
            startActivityForResult( copy, REQUEST_CODE_SHORTCUT );
        }
        else {
        
            // Multi-process mode re-reads preferences written by other processes. With nothing
            // stored, startAct is "" and the launch falls to the library branch at the end.
            SharedPreferences start_prefs = getSharedPreferences( "start", MODE_MULTI_PROCESS );
            String startAct = start_prefs.getString( "start.act", "" );
            String startUri = start_prefs.getString( "start.uri", null );
            // Only a VIEW intent whose URI has a path opens the reader here. The record is written
            // only when the stored screen is not already "reader", so an existing reader record
            // keeps its old URI. A VIEW without data can only reach the launch_library or final
            // library branch, since the other branches require MAIN.
            if ( ACTION_VIEW.equals(lastAction) ) {
                Uri uri = getIntent().getData();
                if ( uri != null && uri.getPath() != null ) {
                    if ( !"reader".equals(startAct) ) {
                        GlobalUtils.recordStartActivity( "reader", uri.toString() );
                    }
                    startActivity( new Intent(ACTION_VIEW, uri, this, ReaderActivity.class).putExtra("reader_start_intent", mStartIntent) );
                    finish();
                    return;
                }
            }
            if ( intent.hasExtra( "launch_library" ) && intent.getBooleanExtra( "launch_library", false ) ) {
                startActivity( new Intent(ACTION_MAIN, null, this, LibraryActivity.class).putExtra("reader_start_intent", mStartIntent) );
                finish();
            }
            else if ( ACTION_MAIN.equals(lastAction) && "reader".equals(startAct) ) {
                // A null or empty stored URI, or one that fails to parse, opens the reader with no
                // data.
                Uri uri = null;
                if ( startUri != null ) {
                    try {
                        if ( startUri.length() > 0 )
                            uri = Uri.parse( startUri );
                    } catch ( Exception e ) {
                        Log.e( "StartActivity", "Cannot parse uri '%s'", startUri );
                    }
                }
                startActivity( new Intent(ACTION_VIEW, uri, this, ReaderActivity.class).putExtra("reader_start_intent", mStartIntent) );
                finish();
            }
            else if ( ACTION_MAIN.equals(lastAction) && "opds".equals(startAct) ) {
                // The OPDS screen gets the stored URI in the same way, or null.
                Uri uri = null;
                if ( startUri != null ) {
                    try {
                        if ( startUri.length() > 0 )
                            uri = Uri.parse( startUri );
                    } catch ( Exception e ) {
                        Log.e( "StartActivity", "Cannot parse uri '%s'", startUri );
                    }
                }
                startActivity( new Intent(ACTION_MAIN, uri, this, OpdsActivity.class).putExtra("reader_start_intent", mStartIntent) );
                finish();
            }
            else if ( ACTION_MAIN.equals(lastAction) && "folder".equals(startAct) ) {
                startActivity( new Intent(ACTION_MAIN, null, this, FoldersActivity.class).putExtra("reader_start_intent", mStartIntent) );
                finish();
            }
            else {
                // Records "bookshelf" so the next MAIN launch comes back to the library as well.
                if ( !"bookshelf".equals(startAct) ) {
                    GlobalUtils.recordStartActivity( "bookshelf", null );
                }
                startActivity( new Intent(ACTION_MAIN, null, this, LibraryActivity.class).putExtra("reader_start_intent", mStartIntent) );
                finish();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // If initialization succeeded and storage is mounted, onCreate has already dispatched, so
        // nothing is shown.
        if (GlobalUtils.getInitializationError() == null && GlobalUtils.isDbStorageMounted()) 
            return;
        boolean do_migration = false;
        CharSequence alert_msg;
        Throwable error = GlobalUtils.getInitializationError();
        
        // Reasons 1 and 2 start a migration; other reasons map to fixed messages. An error of
        // another type shows its own message. No error at all means storage is not mounted.
        if ( error instanceof GlobalUtils.InitializationError ) {
            switch ( ((GlobalUtils.InitializationError)error).reason ) {
            case 6:
                alert_msg = getText( R.string.init_msg_database_error );
                break;
                
            case 5:
                alert_msg = getText( R.string.init_msg_native_libs_error );
                break;
                
            case 2:
                do_migration = true;
                alert_msg = getText( R.string.init_msg_first_time_initialization );
                break;
                
            case 1:
                do_migration = true;
                alert_msg = getText( R.string.init_msg_first_time_initialization );
                break;

            case 3:
                alert_msg = getText( R.string.init_msg_sdcard_not_mounted );
                break;

            default:
                alert_msg = getText( R.string.init_msg_other_error );
                break;
            }
        }
        else if ( error != null )
            alert_msg = error.getMessage();
        else 
            alert_msg = getText( R.string.init_msg_sdcard_not_mounted );
        
        // Prevents a second migration and dialog while one is still running.
        if ( do_migration && mMigrationRunning )
            return;
        AlertDialog.Builder bld = new AlertDialog.Builder( this );
        bld.setIcon( android.R.drawable.ic_dialog_alert );
        if ( do_migration )
            bld.setTitle( R.string.init_migrate_title );
        else
            bld.setTitle( R.string.init_error_title );
        
        bld.setMessage( alert_msg );
        
        // Error dialogs can be cancelled and offer a single button that ends the process with
        // status 1. The migration dialog can't be cancelled unless migration fails.
        if ( !do_migration ) {
            bld.setCancelable( true );
            
            bld.setNeutralButton( R.string.init_error_button, new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int which ) {
                    System.exit( 1 );
                }
            });
        } else {
            bld.setCancelable( false );
        }
        final AlertDialog dialog = bld.create();
        
        // The migration dialog is shown only if migration fails. Until then the startup layout's
        // label and bar show progress, with each message moving the bar one step toward 6.
        if ( do_migration ) {
            View view = findViewById( R.id.tv_load_progress_label );
            if ( view instanceof TextView ) {
                TextView text_view = (TextView)view;
                text_view.setText( R.string.init_migrate_title );
            }
            
            view = findViewById( R.id.pb_load_progress );
            if ( view instanceof ProgressBar ) {
                ProgressBar pb_load_progress = (ProgressBar)view;
                pb_load_progress.setMax( 6 );
                pb_load_progress.setProgress( 0 );
            }
            
            final CharSequence finalmsg = alert_msg;
            // Each message is formatted from its resource id and arguments, and the UI updates are
            // posted through runOnUiThread. The caller then sleeps 200 ms, and an interruption
            // simply ends that wait early.
            final GlobalUtils.InitProgressCallback progress = new GlobalUtils.InitProgressCallback() {
                // Collects every progress message under the initial text, so a failed migration's
                // dialog shows the full log.
                private SpannableStringBuilder dialog_msg = new SpannableStringBuilder( finalmsg );
                
                public void onProgressMessage(final int msg_res_id, final Object ... args) {
                    final String html_msg = getString( msg_res_id, args );
                    runOnUiThread( new Runnable() { public void run() {
                        dialog_msg.append( '\n' );
                        dialog_msg.append( Html.fromHtml( html_msg ) );
                        dialog.setMessage( dialog_msg );
                        
                        View view = findViewById(R.id.tv_load_progress_label);
                        if ( view instanceof TextView ) {
                            TextView text_view = (TextView)view;
                            text_view.setText( Html.fromHtml( html_msg ) );
                        }
                        
                        view = findViewById(R.id.pb_load_progress);
                        if ( view instanceof ProgressBar ) {
                            ProgressBar pb_load_progress = (ProgressBar)view;
                            pb_load_progress.setProgress( pb_load_progress.getProgress() + 1 );
                        }
                    } } );
                    try {
                        Thread.sleep( 200 );
                    } catch ( InterruptedException e ) {
                    }
                }
            };
            mMigrationRunning = true;
            new AsyncTask<Void,Void,Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    GlobalUtils.doMigration( progress );
                    return null;
                }
                
                protected void onPostExecute(Void arg0) {
                    mMigrationRunning = false;
                    // On success the dialog is dismissed and the normal dispatch runs. On failure
                    // the dialog becomes cancellable and is shown with the collected messages.
                    if ( GlobalUtils.getInitializationError() == null ) {
                        dialog.dismiss();
                        dispatchToNextActivity(); // Starting application
                    } else {
                        dialog.setCancelable( true );
                        dialog.show();
                    }
                }
            }.execute();
        } else
            dialog.show();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the shortcut activity's result and data back to the caller; any other result code
        // leaves this activity open.
        if(requestCode == REQUEST_CODE_SHORTCUT){
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK, data);
                finish();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                setResult(Activity.RESULT_CANCELED, data);
                finish();
            }
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Draws a radial gradient circle centered in its bounds, with a radius of half the larger
     * side. For 400x300 bounds the center is (200,150) and the radius 200, so the circle extends
     * past the top and bottom edges.
     */
    private static class StartGradientDrawable extends ColorDrawable {
        Paint paint;
        private int x;
        private int y;
        private int radius;
        
        @Override
        public void draw(Canvas canvas) {
            // The paint is built lazily on the first draw after a bounds change, so the shader
            // uses the current center and radius.
            if ( paint == null ) {
                paint = new Paint();
                paint.setShader( new RadialGradient( x, y, radius, 0xffabcc66, 0xff197c0e, Shader.TileMode.CLAMP ) );
            }
            canvas.drawCircle( x, y, radius, paint );
        }
        
        @Override
        protected void onBoundsChange(Rect r) {
            super.onBoundsChange(r);
            x = r.centerX();
            y = r.centerY();
            radius = Math.max( r.width() / 2, r.height() / 2 );
            // Clearing the paint forces the next draw to rebuild the shader for the new geometry.
            paint = null;
        }
        
        
    }
}
