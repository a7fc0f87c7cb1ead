import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

//BookmarkManager allows you to save and load bookmarks
public class BookmarkManager implements CommandListener {

  /**
   * Longest title kept; addBookmark cuts longer titles to this length and the title field uses the
   * same limit.
   */
  private static final int MAX_TITLE_LENGTH = 30;

  /**
   * Parallel to recordIds and to the entries of bookmarkList: index i in each refers to the same
   * bookmark, so every add or delete must update all three.
   */
  String[] titles = null; //holds all titles of all saved bookmarks
  int[] recordIds = null; //holds all record Ids of all saved bookmarks
  Display display; //reference to the main Display

  // 'previous' holds the display before the bookmarkList is displayed
  Displayable previous;

  // Main UI of BookmarkManager
  List bookmarkList;  //shows all bookmarks

  // UI Commands of the BookmarkManager
  Command goCommand ;
  Command newCommand ;
  Command deleteCommand;
  Command editCommand;
  Command backCommand;
  Command okCommand;
  Command cancelCommand;

  //WebViewer in which a selected bookmark is shown
  WebViewer viewer;

  // Form to edit a bookmark
  Form editForm;
  // Entry of the bookmark: Edit the Title of the Bookmark
  TextField titleField;
  // Entry of the bookmark: Edit the URL of the Bookmar
  TextField urlField;


    // Index of the bookmark being edited, -1 for a new one
  int selectedIndex;

  //Constructor needs reference to the main Display and the WebViewer to show the bookmark in
  public BookmarkManager( WebViewer viewer, Display display ) {
    this.viewer = viewer;
    this.display = display;
    // Back returns to this screen until show() records a newer one.
    previous = display.getCurrent();

    // If loading fails before the list is built, bookmarkList stays null and show() calls this
    // again.
    buildUi();
  }

  //Return whether any bookmark has been stored
  public boolean hasBookmarks() {
    return (titles != null && titles.length > 0);
  }

  /**
   * Adds the specified bookmark to the record store.
   * @param title the title of the bookmark
   * @param url the URL of the bookmark
   */
  public void addBookmark( String title, String url ) {
    // An empty or blank title is stored as "Untitled"; a title longer than MAX_TITLE_LENGTH keeps
    // only its first 30 characters.
    if (title == null || title.trim().length() == 0 ) {
      title = "Untitled";
    }
	if (title.length() > MAX_TITLE_LENGTH) {
	  title = title.substring(0, MAX_TITLE_LENGTH);
	}
	RecordStore store = null;
    DataOutputStream dout = null;
    try {
      // add data into the record store
      store = RecordStore.openRecordStore( "bookmarks", true );
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      dout = new DataOutputStream( bout );
      // Record layout is the title, then the URL, both as writeUTF strings; loadUrl and
      // loadBookmarks read them back in this order.
      dout.writeUTF( title );
      dout.writeUTF( url );
      dout.flush();
      byte[] bytes = bout.toByteArray();
      int recordId = store.addRecord( bytes, 0, bytes.length );

      // update fields
      // recordIds
      if( recordIds != null ) {
        // Grow by one and append, so the new id lines up with the list entry appended below.
        int[] oldIds = recordIds;
        recordIds = new int[ recordIds.length + 1 ];
  		System.arraycopy( oldIds, 0, recordIds, 0, oldIds.length );
        oldIds = null;
      } else {
        recordIds = new int[ 1 ];
      }
      recordIds[ recordIds.length - 1 ] = recordId;
      // titles
      if( titles != null ) {
        String[] oldTitles = titles;
        titles = new String[ titles.length + 1 ];
        System.arraycopy( oldTitles, 0, titles, 0, oldTitles.length );
        oldTitles = null;
      } else {
        titles = new String[ 1 ];
      }
      // The title is stored after any truncation, so it matches the text shown in the list.
      titles[ titles.length - 1 ] = title;

      //add it to the bookmark list
      // once there are bookmarks, the bookmark specific commands are available
      if( bookmarkList != null ) {
        // Adding a command the list already has does nothing, so this can run on every add.
        updateCommands();
        bookmarkList.append( title, null );
      }
    } catch( Exception e ) {
      showError( e, display.getCurrent() );
    } finally {
      try {
        if( dout != null ) {
          dout.close();
        }
        if( store != null ) {
          store.closeRecordStore();
        }
      } catch( Exception e ) {
        showError( e, display.getCurrent() );
      }
    }
  }


  //Updates the commands for the BookmarkList
  private void updateCommands() {
      if( bookmarkList != null ) {
          bookmarkList.addCommand( goCommand );
          bookmarkList.addCommand( editCommand );
          bookmarkList.addCommand( deleteCommand );
      }
  }

    /**
   * Shows an error alert while handling exceptions.
   * @param e the exception thrown
   * @param previous the screen to which another screen should be displayed
   */
  protected void showError( Exception e, Displayable previous ) {
    String message = e.getMessage();
    if( message == null ) {
      // Use the toString() method when getMessage() does not return anything:
      message = e.toString();
    }
    Alert alert = new Alert( "Error", message, null, AlertType.ERROR );
    alert.setTimeout( Alert.FOREVER );
    // Without a screen to return to, the alert falls back to viewer.browser.
    display.setCurrent( alert, previous == null ? viewer.browser : previous );
  }

  /** Shows the list of the currently stored bookmarks */
  public void show( Displayable previous ) {
    // A null list means an earlier build failed; retry before showing.
    if (bookmarkList == null ){
        //if error was occured then we need to try again ...
        buildUi();
    }

    if( bookmarkList != null ) {
      // Recorded on every call so Back returns to whatever screen opened the list.
      this.previous = previous;
      display.setCurrent( bookmarkList );
    }
  }

  //Builds the userinterface
  private void buildUi() {
    try {
      // update bookmark store
      loadBookmarks();
      // create bookmark list
      if( titles == null ) {
        bookmarkList = new List( "Bookmarks", Choice.IMPLICIT );
      } else {
        bookmarkList = new List( "Bookmarks", Choice.IMPLICIT, titles, null );
      }
      // create bookmark specific commands
      boolean hasBookmarks = hasBookmarks();
      goCommand = new Command( "Go", Command.ITEM, 1 );
      // The priority is the character 'E', i.e. 69, placing Edit between Go (1) and New (99);
      // Cancel uses the same value.
      editCommand = new Command( "Edit", Command.ITEM, 'E' );
      newCommand = new Command( "New", Command.ITEM, 99 );
      deleteCommand = new Command( "Delete", Command.ITEM, 666 );
      backCommand = new Command( "Back", Command.BACK, 999 );
      okCommand = new Command( "OK", Command.OK, 1 );
      cancelCommand = new Command( "Cancel", Command.CANCEL, 'E');
      // Go, Edit and Delete need a selected bookmark, so they are added only when some exist.
      if( hasBookmarks ) {
    	updateCommands();
      }
      bookmarkList.addCommand( newCommand );
      bookmarkList.addCommand( backCommand );
      bookmarkList.setCommandListener( this );

      // create edit-bookmark form
      editForm = new Form("Bookmark");
      titleField = new TextField("Title",null,MAX_TITLE_LENGTH,TextField.ANY);
      editForm.append(titleField);
      // Starts at 512 characters; editing a longer URL asks for a larger limit.
      urlField = new TextField("URL",null,512,TextField.URL);
      editForm.append(urlField);
	  editForm.addCommand( okCommand );
	  editForm.addCommand( cancelCommand );
      editForm.setCommandListener( this );
    } catch( Exception e ) {
      // If the list already exists the alert returns to it, otherwise to the earlier screen.
      showError( e, (bookmarkList != null ? bookmarkList : previous) );
    } // end try catch
  }




  /*
   * (non-Javadoc)
   * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command,javax.microedition.lcdui.Displayable)
   */
  public void commandAction( Command command, Displayable displayable ) {
    try {
    // Ordinary exceptions become an error alert over the list; out-of-memory goes to the viewer
    // instead.
    try {
      // SELECT_COMMAND is what an implicit list sends when an entry is chosen.
      if( command == goCommand || command == List.SELECT_COMMAND ) {
        int index = bookmarkList.getSelectedIndex();
        //check whether nothing is selected
        if (index < 0) {
        	return;
        }
        viewer.loadUrl(loadUrl(recordIds[index]), false);
      } else if( command == deleteCommand ) {
        int index = bookmarkList.getSelectedIndex();
        //check whether nothing is selected
        if (index < 0) {
        	return;
        }
        deleteBookmark(index);
      } else if( command == backCommand ) {
        goBack();
      } else if( command == editCommand ) {
        // Kept in a field so the OK command knows which bookmark to overwrite.
        selectedIndex = bookmarkList.getSelectedIndex();
        //check whether nothing is selected
        if (selectedIndex < 0) {
        	return;
        }
        //Update the entry fields of the bookmarks
        titleField.setString( titles[ selectedIndex ] );
		
        // Get url from RecordStore
        String url = loadUrl( recordIds[ selectedIndex ] );

		//Make sure the URL fits into the URL field
        if (url.length() > urlField.getMaxSize() 
		&& urlField.setMaxSize(url.length()) < url.length() ){
    	    // Check the (new) maximum size and truncate the preset value accordingly:
    	    url = url.substring( 0, urlField.getMaxSize() );
    	  }
        
        //Set the url to the field
        urlField.setString( url );

        // Show the form, i.e. the UI of hte bookmark
        display.setCurrent( editForm );
      } else if( command == newCommand ) {
        // -1 tells the OK command to add a new bookmark rather than overwrite one.
        selectedIndex = -1;
        titleField.setString( "" );
        urlField.setString( "http://" );
        display.setCurrent( editForm );
      } else if( command == okCommand ) {
        // A non-negative index overwrites that bookmark; -1 appends a new one.
        if( selectedIndex >= 0 ) {
          saveBookmark( titleField.getString(),
                          urlField.getString() );
        } else {
          addBookmark( titleField.getString(),
                          urlField.getString() );
        }
        display.setCurrent( bookmarkList );
      } else if( command == cancelCommand ) {
        display.setCurrent( bookmarkList );
      }
    }
	catch( Exception e ) {
      showError( e, bookmarkList );
    }
    } catch( OutOfMemoryError e ) {
	  	viewer.showOutOfMemory();
    } 
  }
  
 /* Shows the screen that was displayed before the bookmark list. */
  private void goBack() {
    display.setCurrent( previous );
  }

  


  /*
   * Saves the specified bookmark at the currently selected index.
   */
  private void saveBookmark( String title, String url )
  throws RecordStoreException, IOException {
    RecordStore store = null;
    DataOutputStream dout = null;
    try {
      // Not created here: an edited bookmark already has a record, so a missing store raises an
      // exception.
      store = RecordStore.openRecordStore( "bookmarks", false );
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      dout = new DataOutputStream( bout );
      // Same layout as addBookmark. Unlike addBookmark, the title is stored as given, without the
      // "Untitled" replacement or truncation.
      dout.writeUTF( title );
      dout.writeUTF( url );
      dout.flush();
      byte[] bytes = bout.toByteArray();
      store.setRecord( recordIds[ selectedIndex ], bytes, 0, bytes.length );
      // The title array and list change only after setRecord succeeds, so a failed write leaves
      // them matching the store.
      titles[ selectedIndex ] = title;
      if( bookmarkList != null ) {
        bookmarkList.set( selectedIndex, title, null );
      } // end if
    } finally {
      if( dout != null ) {
        dout.close();
      }
      if( store != null ) {
        store.closeRecordStore();
      } // end if
    } // end try
  } // end function saveBookmark

  /**
   * Deletes a bookmark.
   * @param index the index of the bookmarks
   * @throws RecordStoreException when deleting failed for some reason
   */
  private void deleteBookmark( int index )
  throws RecordStoreException {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore( "bookmarks", false );
      // If this throws, the list and both arrays stay unchanged and still match the store.
      store.deleteRecord( recordIds[ index ] );
  	  bookmarkList.delete( index );
	   
      // update fields
      String[] oldTitles = titles;
      // Drop the entry at index. For example, with 4 entries and index 1, old [0] is copied to new
      // [0], and old [2..3] are copied to new [1..2].
      titles = new String[ titles.length - 1 ];
      if( index > 0 ) {
        System.arraycopy( oldTitles, 0, titles, 0, index );
      }
      if( titles.length > index ) {
        System.arraycopy( oldTitles, index + 1, titles, index, titles.length - index  );
      }
      oldTitles = null;
      int[] oldIds = recordIds;
      recordIds = new int[ recordIds.length - 1 ];
      if( index > 0 ) {
        System.arraycopy( oldIds, 0, recordIds, 0, index );
      }
      if( recordIds.length > index ) {
        System.arraycopy( oldIds, index + 1, recordIds, index, recordIds.length - index  );
      }
      oldIds = null;
      // After the last bookmark is deleted, item commands are removed; addBookmark adds them
      // again.
      if( ! hasBookmarks() ) {
    	bookmarkList.removeCommand( deleteCommand );
        bookmarkList.removeCommand( editCommand );
        bookmarkList.removeCommand( goCommand );
      }
    } finally {
      if( store != null ) {
        store.closeRecordStore();
      }
    }
  }
  
  
  /*
   * Retrieves the URL of the specified bookmark.
   */
  private String loadUrl( int recordId )
  throws RecordStoreException, IOException {
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore( "bookmarks", false );
      ByteArrayInputStream bin = new ByteArrayInputStream( store.getRecord( recordId ) );
      DataInputStream din = new DataInputStream( bin );
	  // The title comes first and must be read to reach the URL.
	  din.readUTF(); //not interested in title
      return din.readUTF(); //url
    } finally {
      if( store != null ) {
        store.closeRecordStore();
      } // end if
    } // end try
  } // end function loadUrl


   /* Loads all existing bookmarks from the RecordStore */
  private void loadBookmarks()
    throws RecordStoreException, IOException
  {
    RecordStore store = null;
    RecordEnumeration enumeration = null;
    try {
      store = RecordStore.openRecordStore( "bookmarks", false );
      // No filter or comparator, so the order of entries in the arrays and the list follows the
      // enumeration.
      enumeration = store.enumerateRecords( null, null, false );

      int qtyRecords = enumeration.numRecords();
      this.titles = new String[qtyRecords];
      this.recordIds = new int[qtyRecords];

	  int index = 0;
      // The index bound stops the arrays from being overrun if the enumeration yields more records
      // than it counted.
      while( index < qtyRecords &&
             enumeration.hasNextElement()  ) {
        int recordId = enumeration.nextRecordId();

        ByteArrayInputStream bin = new ByteArrayInputStream( store.getRecord( recordId ) );
        DataInputStream din = new DataInputStream( bin );
        this.titles[ index ] = din.readUTF(); //only interested in title
        this.recordIds[ index ] = recordId;

        index ++;
      }
    } catch (RecordStoreNotFoundException e){
      //there is no record store yet, therefore do nothing
    }
	finally {
      if( enumeration != null ) {
        // The enumeration is released before the store is closed.
        enumeration.destroy();
      }
      if( store != null ) {
        store.closeRecordStore();
      } // end if
    } // end try
  }
}
