package com.selverel.libs.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.selverel.libs.assets.AssetImageAdapter;
import com.selverel.libs.drawables.ButtonDrawable;
import com.selverel.libs.lifecycle.SignalActivity;
import com.selverel.utils.DisplayUtils;
import com.selverel.utils.MessageUtils;

public class ModelPickerActivity extends SignalActivity
{
  protected static final String TAG          = "ModelPickerActivity"; //$NON-NLS-1$

  /**
   * Ids passed to ActivityValues.getValue with this activity as the path. The MODE_PUBLIC and
   * MODE_PRIVATE results are cast to AssetImageAdapter; the MODE_REFRESH result is ignored.
   */
  public static final int       MODE_PUBLIC  = 1;
  public static final int       MODE_PRIVATE = 2;
  public static final int       MODE_REFRESH = 3;

  Button                        doneButton;

  Button                        deleteButton;

  /**
   * Read by the buttons, the grid listeners and the adapter. It decides which of delete or done is
   * visible and whether private cells wiggle.
   */
  boolean                       editMode     = false;
  ModelGridAdapter              gridAdapter;
  /**
   * Set to the confirmed position just before the MODE_REFRESH lookup; it stays -1 before any
   * deletion and is not reset afterwards.
   */
  public int                    pendingDeleteIndex  = -1;
  /**
   * When cells are rebuilt in edit mode, those at positions >= this value wiggle; 0 covers every
   * cell.
   */
  public int                    wiggleFromIndex = 0;

  @Override
  public void onCreate ( final Bundle savedInstanceState )
  {
    super.onCreate ( savedInstanceState );
    // requestFeature has to precede setContentView, because the window rejects feature requests
    // once content is added.
    getWindow().requestFeature ( Window.FEATURE_NO_TITLE );
    setContentView ( R.layout.activity_model_picker );

    final Button btnCancel = (Button) findViewById ( R.id.cancelbtn );
    btnCancel.setOnClickListener ( new View.OnClickListener()
    {
      public void onClick ( View v )
      {
        ModelPickerActivity.this.finish();
      }
    } );

    btnCancel.setBackgroundDrawable ( new ButtonDrawable() );

    doneButton = (Button) findViewById ( R.id.deletedonebtn );
    deleteButton = (Button) findViewById ( R.id.deletebtn );
    deleteButton.setOnClickListener ( new View.OnClickListener()
    {
      public void onClick ( View v )
      {

        final Button whichButton = (Button) v;
        // Toggles editMode, then syncs button visibility and restarts or clears animations on the
        // visible private cells.
        if ( editMode )
        {
          editMode = false;

        }
        else
        {
          editMode = true;
        }
        updateFullyResumed();
        wiggleAllCells();

      }
    } );

    doneButton.setOnClickListener ( new View.OnClickListener()
    {
      public void onClick ( View v )
      {
        // Done reuses the delete toggle, so both buttons change the same state in the same way.
        deleteButton.performClick();
      }
    } );

    deleteButton.setBackgroundDrawable ( new ButtonDrawable() );
    doneButton.setBackgroundDrawable ( new ButtonDrawable() );

    // The buttons are bound before refreshPrivateGrid runs, because it may hide the delete button
    // or click it.
    updateFullyResumed();
    setupPublicGrid();
    setupPrivateGrid();
  }

  public void updateFullyResumed()
  {
    if ( editMode )
    {
      doneButton.setVisibility ( View.VISIBLE );
      deleteButton.setVisibility ( View.GONE );

    }
    else
    {
      doneButton.setVisibility ( View.GONE );
      deleteButton.setVisibility ( View.VISIBLE );
    }
  }

  public void wiggleView(View v)
  {
    if(editMode)
    {
      v.startAnimation ( AnimationUtils.loadAnimation ( this, R.anim.mf_widget_wiggle ) );
    }
    else
    {
      v.clearAnimation ();
    }
  }
  
  /**
   * Only child views currently attached to the grid are animated; cells built later get their
   * wiggle in ModelGridAdapter.getView. Each child is the FrameLayout wrapper, so the wrapped cell
   * at index 0 is the one animated.
   */
  public void wiggleAllCells ()
  {
    final GridView gridView = (GridView) findViewById ( R.id.privateGridView );
    for ( int i = 0; i < gridView.getChildCount(); ++i )
    {
      FrameLayout layout = (FrameLayout) gridView.getChildAt ( i );  
      gridAdapter.wiggleView(layout.getChildAt ( 0 ));
    }

  }

  public void deletePrivateModel(int index)
  {
    
    pendingDeleteIndex = index;
    // The result is ignored; the lookup is made after pendingDeleteIndex is set, so the provider
    // sees the chosen index.
    ActivityValues.getValue ( this, MODE_REFRESH );
    
    refreshPrivateGrid ();
  }

  public void refreshPrivateGrid ()
  {
    final GridView gridView2 = (GridView) findViewById ( R.id.privateGridView );
    // Re-fetched on every refresh, so a deletion shows only if the provider returns the updated
    // model.
    final AssetImageAdapter model = (AssetImageAdapter) ActivityValues.getValue ( this, MODE_PRIVATE );
    // A non-empty model gets a fresh wrapper adapter. A null or empty one hides the grid and its
    // label, leaves edit mode and hides the delete button.
    if ( model != null && model.getCount() != 0 )
    {

      gridAdapter = new ModelGridAdapter(this, model);
  
      gridView2.setAdapter ( gridAdapter );
      deleteButton.setVisibility ( View.VISIBLE );
    }
    else
    {
      gridView2.setAdapter ( null );
      gridView2.setVisibility ( View.GONE );
      findViewById ( R.id.privateText ).setVisibility ( View.GONE );
      
      
      if ( editMode )
      {
        // The click toggles editMode back to false and clears the wiggles before the button is
        // hidden.
        deleteButton.performClick ();
      }
      deleteButton.setVisibility ( View.GONE );
    }

  }

  void setupPrivateGrid ()
  {

    final GridView gridView2 = (GridView) findViewById ( R.id.privateGridView );

    // Column width is twice the base cell size, the same as AssetImageAdapter's default itemSize.
    final int cellSize = (int) ( DisplayUtils.getBaseCellSize() * 2.0 );
    gridView2.setColumnWidth ( cellSize );

    gridView2.setOnItemClickListener ( new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick ( AdapterView <? > parent, View view, int position, long id )
      {
        ModelPickerActivity.this.onModelSelected ( false, position );

      }
    } );

    gridView2.setOnItemLongClickListener ( new AdapterView.OnItemLongClickListener()
    {
      @Override
      public boolean onItemLongClick ( AdapterView <? > parent, View view, final int position, long id )
      {
        // Returning true consumes the long press, so no item click follows it.
        confirmDelete ( position );
        return true;
      }
    } );

    refreshPrivateGrid ();

  }

  void confirmDelete ( final int index )
  {

    // The listener deletes the index captured when the confirmation was requested, not a position
    // read later.
    MessageUtils.showConfirm( this, "Delete private model?", "Delete", "No", new DialogInterface.OnClickListener()
    {

      @Override
      public void onClick ( DialogInterface dialog, int which )
      {
        Log.d ( TAG, "which = " + which );
        deletePrivateModel ( index );

      }

    } );

  }

  public void setupPublicGrid ()
  {

    final GridView gridView = (GridView) findViewById ( R.id.publicGridView );

    final int cellSize = (int) ( DisplayUtils.getBaseCellSize() * 2.0 );
    gridView.setColumnWidth ( cellSize );

    gridView.setOnItemClickListener ( new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick ( AdapterView <? > parent, View view, int position, long id )
      {
        ModelPickerActivity.this.onModelSelected ( true, position );
      }
    } );

    // The public model is read only once, here, and its count decides whether the grid and its
    // label stay visible.
    final AssetImageAdapter model = (AssetImageAdapter) ActivityValues.getValue ( this, MODE_PUBLIC );

    gridView.setAdapter ( new ModelGridAdapter(this, model) );

    if ( model.getCount() == 0 )
    {
      gridView.setVisibility ( View.GONE );
      findViewById ( R.id.publicText ).setVisibility ( View.GONE );
    }

  }

  public void onModelSelected ( final boolean isPublicModel, final int position )
  {
    // In edit mode a tap never returns a result: private cells ask to confirm deletion and public
    // cells are ignored.
    if ( editMode )
    {
      // case 1 : edit mode, we are conrifming deleteing a model
      if ( !isPublicModel ) // can't delete the public models
      {
        confirmDelete ( position );
      }
      return;

    }

    final Intent resultIntent = new Intent();
    if ( isPublicModel )
    {
      resultIntent.setData ( Uri.parse ( "public_model://" + position ) );//$NON-NLS-1$
    }
    else
    {
      resultIntent.setData ( Uri.parse ( "private_model://" + position ) );//$NON-NLS-1$
    }

    setResult ( Activity.RESULT_OK, resultIntent );
    finish();
  }

  @Override
  public void onBackPressed()
  {
    if ( editMode )
    {
      // in edit mode, back press terminates edit mode
      deleteButton.performClick();
    }
    else
    {
      // back press works as normal

      super.onBackPressed();
    }
  }
  
  /**
   * Wraps another adapter and places each of its views centered in a FrameLayout, so the inner
   * view keeps its own size and can be animated on its own.
   */
  private class ModelGridAdapter extends BaseAdapter
  {

    private static final String TAG = "AssetImageAdapter";

    Context      context;
    BaseAdapter  wrappedAdapter;

    public ModelGridAdapter(Context c, BaseAdapter  adapter)
    {
      wrappedAdapter = adapter;
      context = c;
    }
    
    @Override
    public int getCount()
    {
      return wrappedAdapter.getCount();
    }

    @Override
    public Object getItem(int position)
    {
      return wrappedAdapter.getItem( position );
    }

    @Override
    public long getItemId(int position)
    {
      return wrappedAdapter.getItemId( position );
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      View convertView2 = null;
      ViewGroup parentIn = null;
      // A recycled convertView is one of these FrameLayouts, and its first child is handed back to
      // the wrapped adapter for reuse.
      if ( convertView == null )
      { // create a container only for new views

        parentIn = new FrameLayout(context);
      }
      else
      {
        parentIn = (FrameLayout)convertView;
        convertView2 = parentIn.getChildAt( 0 );
      }
      
      // The wrapped adapter builds or rebinds the cell, with the FrameLayout as its parent.
      convertView = wrappedAdapter.getView( position, convertView2, parentIn );
      final ViewGroup.LayoutParams lps = convertView.getLayoutParams();
      // Copies the cell's width and height into FrameLayout params with center gravity, so the
      // cell keeps its size but is centered in its frame.
      final ViewGroup.LayoutParams lpsp = new FrameLayout.LayoutParams(lps.width, lps.height);
      ((FrameLayout.LayoutParams)lpsp).gravity = Gravity.CENTER;
      convertView.setLayoutParams( lpsp );
      
      // Only a newly created inner view is added; a recycled one is already the frame's child.
      if( convertView2 == null )
      {
        parentIn.addView(convertView);
      }
      
      // Starts the wiggle on cells bound in edit mode at or after wiggleFromIndex; outside edit
      // mode, getView does not clear an earlier animation.
      if( editMode && wiggleFromIndex <= position )
      {
        // we are in edit mode...
        convertView.startAnimation ( AnimationUtils.loadAnimation ( context, R.anim.mf_widget_wiggle ) );
      }

      return parentIn;
    }


    public void wiggleView(View v)
    {
      if(editMode)
      {
        v.startAnimation ( AnimationUtils.loadAnimation ( context, R.anim.mf_widget_wiggle ) );
      }
      else
      {
        v.clearAnimation ();
      }
    }
  
  }
}
