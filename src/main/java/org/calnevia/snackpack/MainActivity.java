/*
 * Starts the grid's animation in onResume and stops it in onPause, so it runs only between the
 * two; returning true from onCreateOptionsMenu is what makes the inflated menu show.
 */
package org.calnevia.snackpack;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;

/*
 * the launcher activity: the icon grid, and the apply menu in the action bar
 */
public class MainActivity extends AppCompatActivity {
    private IconGridView mGrid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Looked up after setContentView, which must come first; onResume and onPause dereference
        // it without a null check.
        mGrid = findViewById(R.id.icon_grid);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGrid.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mGrid.stop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // the apply item's ApplyThemeActionProvider is created by the inflater
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
}
