package jpos.crypt;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JDialog;

import jpos.DlgMessage;
import jpos.PosFrame;
import jpos.PosUtils;
import jpos.SP;
import jpos.SqlQuery;
import jpos.StringUtils;
import jpos.XMLUtils;
import jpos.basscom.utils.CryptoUtils;

import org.jdom.Element;

/**
 * Person data encryption
 *
 */
public class PersonCrypt implements AutoCloseable {
	// BlindIndexing
	public static final String	HASH_HMAC_ALGORITHM		= "HmacSHA256";

	// Email Indexing
	public static final String			EMAIL_INDEX_NAME			= "EMAIL";
	public static final StringTransform	EMAIL_TRANSFORM_NO_DOMAIN	= new StringTransform( "NoDomain",
			StringTransform.createRegexReplaceOperation( "@.*$", "" ) );
	public static final StringTransform	EMAIL_TRANSFORMS[]			=
			{ StringTransform.NO_TRANSFORMATION, EMAIL_TRANSFORM_NO_DOMAIN };

	// Phone Indexing - Search with or without area code
	public static final String			PHONE_INDEX_NAME		= "PHONE";
	/**
	 * Non-word characters are removed before the tail is taken. For example, "+1 (555) 123-4567"
	 * becomes "15551234567", then "551234567" for Last9 and "51234567" for Last8.
	 */
	public static final StringTransform	PHONE_TRANSFORM_LAST9	= new StringTransform( "Last9",
			StringTransform.createRegexReplaceOperation( "\\W+", "" ),
			StringTransform.createLastXCharactersOperation( 9 ) );
	public static final StringTransform	PHONE_TRANSFORM_LAST8	= new StringTransform( "Last8",
			StringTransform.createRegexReplaceOperation( "\\W+", "" ),
			StringTransform.createLastXCharactersOperation( 8 ) );
	public static final StringTransform	PHONE_TRANSFORMS[]		= { PHONE_TRANSFORM_LAST9, PHONE_TRANSFORM_LAST8 };

	/**
	 * Created lazily by getInstance and dropped by clearInstance.
	 */
	private static PersonCrypt	instance;
	private CryptoUtils.AESKey	key;
	/**
	 * Cleared by the Ignore button or when no offline key row exists, which stops further password
	 * prompts.
	 */
	private boolean				requestOfflineKey	= true;

	// Action to perform when key is acquired
	private Map< Object, Runnable > acquiredActions = new Hashtable<>();

	public void setRequestOfflineKey( boolean requestOfflineKey )
	{
		this.requestOfflineKey = requestOfflineKey;
	}

	public boolean getRequestOfflineKey()
	{
		return requestOfflineKey;
	}

	public boolean acquireKey( PosFrame parent )
	{
		return acquireKey( parent, null );
	}

	public boolean acquireKey( PosFrame parentFrame, JDialog parentDialog )
	{
		// Nothing to do if key exists
		if( keyExists() )
			return true;

		// Messages are owned by the dialog when one is given, otherwise by the frame.
		Window parent = ( parentDialog != null ? parentDialog : parentFrame );

		// Offline/Online key
		String base64Key = null;

		// First, try to acquire online
		if( SP.sParams.checkIConn() )
		{
			Element keyResult = SP.sParams.OnlineQueryProvider.getOnlineQuery( "person_key", "", false ).getXML();

			base64Key = XMLUtils.getValue( keyResult, "key" );

			if( !StringUtils.isNullOrEmpty( base64Key ) )
			{
				try
				{
					// The MIME decoder accepts line breaks in the key text. Invalid Base64 shows a
					// message and falls through to the offline key.
					setKey( Base64.getMimeDecoder().decode( base64Key ) );

					// Do any actions after key is acquired
					doAcquiredActions();

					return true;
				}
				catch( java.lang.IllegalArgumentException e )
				{
					DlgMessage.showMessage( parent, SP.getRS( "Online_Person_Key_Invalid" ), SP.getRS( "Error" ), 0 );
				}
			}
		}

		// Next, use the local key, which may be stored locally in the database
		if( requestOfflineKey )
		{
			String salt			= null;
			byte[] encryptedKey	= null;

			// Retrieve salt and encrypted key for key derivation
			try( SqlQuery qry = new SqlQuery( SP.sParams.conn, "SELECT SALT, KEY FROM STORE_OFFLINE WHERE WIDX = ?",
					SP.sParams.getStoreIdx() ) )
			{
				if( qry.next() )
				{
					salt		= qry.getString( "SALT" );
					encryptedKey = qry.getBytes( "KEY" );
				}
				else
				{
					// With a window, the user is told and offline prompting is switched off.
					// Without one, it fails silently and the offline row is read again on the next
					// call.
					if( parent != null )
					{
						DlgMessage.showMessage( parent, SP.getRS( "No_Person_Key_Password" ), SP.getRS( "Error" ), 0 );
						setRequestOfflineKey( false );
					}
					return false;
				}
			}
			catch( SQLException e )
			{
				PosUtils.logError( e );
				return false;
			}

			// Attempt to read password and decrypt key
			while( true )
			{
				DlgPrompt prompt;
				if( parentDialog != null )
				{
					// Prompt for password
					prompt = new DlgPrompt( parentFrame, parentDialog, SP.getRS( "Offline_Key_Title" ),
							SP.getRS( "Offline_Key_Prompt", "\n" ), DlgPrompt.Buttons.OK_CANCEL_IGNORE, true );
				}
				else if( parentFrame != null )
				{
					// Prompt for password
					prompt = new DlgPrompt( parentFrame, SP.getRS( "Offline_Key_Title" ),
							SP.getRS( "Offline_Key_Prompt", "\n" ), DlgPrompt.Buttons.OK_CANCEL_IGNORE, true );
				}
				else
					return false;

				// Ignore action (set request offline key to false)
				prompt.addIgnoreAction( new ActionListener()
				{
					@Override
					public void actionPerformed( ActionEvent e )
					{
						// Ignore turns off offline prompting for later calls too, until it is set
						// back to true.
						setRequestOfflineKey( false );
					}
				} );

				prompt.setVisible( true );

				// If password is given, try to decrypt/derive key
				if( !prompt.getUserAccepted() )
				{
					return false;
				}

				try
				{
					// Derive wrapping AES key
					byte[] hashKey = CryptoUtils.generateAESKeyFromPassword( prompt.getUserInput(), salt );

					// Password was correct, retrieve the key
					byte[] key = CryptoUtils.decryptAES( encryptedKey, hashKey );

					setKey( key );

					// Key acquired, wipe derived key
					Arrays.fill( hashKey, ( byte )0 );

					// Also wipe the decrypted key
					Arrays.fill( key, ( byte )0 );

					// Do any actions after key is acquired
					doAcquiredActions();

					return true;
				}
				catch( GeneralSecurityException e )
				{
					DlgMessage.showMessage( parent, SP.getRS( "Invalid_Password" ), SP.getRS( "Error" ), 0 );
				}
			}
		}
		return false;
	}

	/**
	 * Return if local key exists
	 */
	public boolean keyExists()
	{
		return key != null;
	}

	/**
	 * Pass in key to be used
	 *
	 * @param key
	 */
	public void setKey( byte[] key )
	{
		// The previous key is disposed before being replaced.
		if( keyExists() )
		{
			this.key.dispose();
			this.key = null;
		}

		this.key = new CryptoUtils.AESKey( key );
	}

	/**
	 * Return string where condition for use in Select Statements for Contact Searching If searchText is empty, Return ""
	 *
	 * @param searchText
	 * @return string with AND ( ........ ) condition
	 */
	public String getContactWhere( String tableAlias, String searchText, Connection conn )
	{
		// An empty search adds no condition, so the caller's query is not filtered at all.
		if( StringUtils.isNullOrEmpty( searchText ) )
			return "";

		List< String > peridxs;

		StringBuilder SearchSql = new StringBuilder();

		// Check if it is an email or not
		if( searchText.contains( "@" ) )
		{
			peridxs = searchEmail( conn, searchText );

			// Check for offline table
			searchPersonOfflineEmail( searchText, peridxs, conn );
		}
		else
		{
			peridxs = searchPhone( conn, searchText );

			searchPersonOfflinePhone( searchText, peridxs, conn );
		}

		if( peridxs.size() > 0 )
		{
			SearchSql.append( " AND ( " );

			// need to split searches into max 1000
			for( int i = 0; i < peridxs.size(); i = i + 1000 )
			{
				if( i > 0 )
					SearchSql.append( " OR " );

				SearchSql.append( " " + tableAlias + ".PERIDX IN ("
						+ String.join( ",", peridxs.subList( i, Math.min( i + 1000, peridxs.size() ) ) ) + ") " );
			}

			SearchSql.append( " ) " );
		}
		else
			SearchSql.append( " AND 1=2 " );

		return SearchSql.toString();
	}

	private void searchPersonOfflinePhone( String inText, List< String > searchPeridxs, Connection conn )
	{
		String Search = PosUtils.StringToSqlString(
				inText.toLowerCase().substring( Math.max( 0, inText.length() - 8 ), inText.length() ) );

		try( SqlQuery Sql = new SqlQuery( conn,
				" SELECT PERIDX FROM PERSON_OFFLINE WHERE RIGHT(lower(MAIN_PHONE),8) = " + Search + " " ) )
		{
			while( Sql.next() )
			{
				String peridx = Sql.getString( "peridx" );

				// Skips IDs already found so the merged list has no duplicates.
				if( !searchPeridxs.contains( peridx ) )
					searchPeridxs.add( peridx );
			}
		}
		catch( Exception ex )
		{
		}
	}

	private void searchPersonOfflineEmail( String inText, List< String > searchPeridxs, Connection conn )
	{
		String Search = PosUtils
				.StringToSqlString( EMAIL_TRANSFORM_NO_DOMAIN.transform( inText.toLowerCase() ) );

		try( SqlQuery Sql = new SqlQuery( conn,
				" SELECT PERIDX FROM PERSON_OFFLINE WHERE LEFT(lower(EMAIL),position('@', lower(EMAIL)) - 1) = " + Search
						+ " " ) )
		{
			while( Sql.next() )
			{
				String peridx = Sql.getString( "peridx" );

				if( !searchPeridxs.contains( peridx ) )
					searchPeridxs.add( peridx );
			}
		}
		catch( Exception ex )
		{
		}
	}

	/**
	 * Searches email blind indexes
	 *
	 * @param inputEmail
	 * @return List of matching PERSON.IDX
	 */
	public List< String > searchEmail( Connection conn, String inputEmail )
	{
		return searchBlindIndex( conn, inputEmail, EMAIL_INDEX_NAME, EMAIL_TRANSFORMS );
	}

	/**
	 * Searches phone blind indexes
	 *
	 * @param inputPhone
	 * @return List of matching PERSON.IDX
	 */
	public List< String > searchPhone( Connection conn, String inputPhone )
	{
		return searchBlindIndex( conn, inputPhone, PHONE_INDEX_NAME, PHONE_TRANSFORMS );
	}

	/**
	 * Searches email blind indexes by hashing the input string with the specified transformation
	 *
	 * @param inputEmail
	 * @param transformation
	 * @return List of matching PERSON.IDX
	 */
	public List< String > searchEmail( Connection conn, String inputEmail, StringTransform transformation )
	{
		return searchBlindIndex( conn, inputEmail, EMAIL_INDEX_NAME, new StringTransform[]
				{ transformation } );
	}

	/**
	 * Searches phone blind indexes by hashing the input string with the specified transformation
	 *
	 * @param inputPhone
	 * @param transformation
	 * @return List of matching PERSON.IDX
	 */
	public List< String > searchPhone( Connection conn, String inputPhone, StringTransform transformation )
	{
		return searchBlindIndex( conn, inputPhone, PHONE_INDEX_NAME, new StringTransform[]
				{ transformation } );
	}

	private List< String > searchBlindIndex( Connection conn, String input, String indexName,
			StringTransform[] transformations )
	{
		List< String > results = new ArrayList<>();

		// Search and index generation both use cleanIndexInput. Any change to the cleaning must be
		// made in both places, or stored hashes stop matching.
		input = cleanIndexInput( input );

		if( StringUtils.isNullOrEmpty( input ) )
			return results;

		// With no key, blind-index search returns an empty list. getContactWhere then relies on
		// the offline table only.
		if( key == null || key.getAuthKey() == null )
		{
			PosUtils.logError( "No key available to search blind indexes" );
			return results;
		}

		// Search BLIND_INDEX table for associated indexes
		for( StringTransform transform : transformations )
		{
			String transformed = transform.transform( input );

			if( !StringUtils.isNullOrEmpty( transformed ) )
			{
				try( SqlQuery query = new SqlQuery( conn,
						"SELECT IDX FROM BLIND_INDEX WHERE HASH = ? AND INDEX_NAME = ? AND TRANSFORM = ?",
						generateIndexHash( transformed ), indexName, transform.getName() ) )
				{
					while( query.next() )
						results.add( query.getString( "IDX" ) );
				}
				catch( SQLException | GeneralSecurityException e )
				{
					PosUtils.logError( e );
				}

				// If results were found, use these first
				if( !results.isEmpty() )
					break;
			}
		}

		return results;
	}

	public void generateBlindIndexes( Connection conn, String indexName, long indexKey, String decryptedData,
			StringTransform... transformations )
			throws SQLException, GeneralSecurityException
	{
		String value = cleanIndexInput( decryptedData );

		if( StringUtils.isNullOrEmpty( value ) )
		{
			// An empty value removes every transform row for this record and index name.
			SqlQuery.executeUpdate( conn, "DELETE FROM BLIND_INDEX WHERE IDX = ? AND INDEX_NAME = ?", indexKey,
					indexName );
			return;
		}

		// Add all transform indexes
		for( int i = 0; i < transformations.length; i++ )
		{
			StringTransform transform = transformations[i];

			// Generate HMAC to search
			String transformed = transform.transform( value );

			if( !StringUtils.isNullOrEmpty( transformed ) )
			{
				String hash = generateIndexHash( transformed );

				// Attempt to add the search, specifying which record found
				SqlQuery.executeUpdate( conn,
						"UPDATE OR INSERT INTO BLIND_INDEX(HASH, IDX, INDEX_NAME, TRANSFORM) VALUES (?, ?, ?, ?) MATCHING (IDX, INDEX_NAME, TRANSFORM)",
						hash, indexKey, indexName, transform.getName() );
			}
			else
			{
				// When a transform yields nothing, its earlier row is removed so a stale hash
				// cannot still match.
				SqlQuery.executeUpdate( conn,
						"DELETE FROM BLIND_INDEX WHERE IDX = ? AND INDEX_NAME = ? AND TRANSFORM = ?", indexKey,
						indexName, transform.getName() );
			}
		}
	}

	private String cleanIndexInput( String input )
	{
		// Locale.ROOT keeps the lowercasing the same on every machine, so hashes do not depend on
		// the default locale.
		return StringUtils.nullToEmpty( input ).trim().toLowerCase( Locale.ROOT );
	}

	/**
	 * A deterministic HMAC-SHA256 under the auth key gives equal inputs equal hashes, which makes
	 * lookup possible. The 32-byte result is Base64 encoded to 44 characters.
	 */
	private String generateIndexHash( String input ) throws GeneralSecurityException
	{
		Mac hmac = Mac.getInstance( HASH_HMAC_ALGORITHM );
		hmac.init( new SecretKeySpec( key.getAuthKey(), HASH_HMAC_ALGORITHM ) );

		return Base64.getEncoder().encodeToString( hmac.doFinal( input.getBytes( StandardCharsets.UTF_8 ) ) );
	}

	/**
	 * Encrypt the given String value and returns the resulting byte array
	 *
	 * @param value
	 * @throws GeneralSecurityException
	 */
	public byte[] encryptValue( String value ) throws GeneralSecurityException
	{
		// Throws rather than returning plaintext when no key has been acquired.
		if( !keyExists() )
		{
			throw new GeneralSecurityException( "Key does not exist." );
		}

		return CryptoUtils.encryptAES( value.getBytes( StandardCharsets.UTF_8 ), key );
	}

	/**
	 * Decrypt and return resulting String
	 *
	 * @param encryptedValue
	 * @throws GeneralSecurityException
	 */
	public String decryptValue( byte[] encryptedValue ) throws GeneralSecurityException
	{
		if( !keyExists() )
		{
			throw new GeneralSecurityException( "Key does not exist." );
		}

		return new String( CryptoUtils.decryptAES( encryptedValue, key ), StandardCharsets.UTF_8 );
	}

	/**
	 * Set an action to run when the key is acquired (or null to remove)
	 *
	 * @param key
	 * @param action
	 */
	public void SetAcquiredAction( Object key, Runnable action )
	{
		// A null action removes any action stored under this key.
		if( action != null )
		{
			acquiredActions.put( key, action );
		}
		else
		{
			acquiredActions.remove( key );
		}
	}

	private void doAcquiredActions()
	{
		for( Runnable action : acquiredActions.values() )
		{
			if( action != null )
			{
				try
				{
					// Each action's exception is logged so the remaining actions still run.
					// Hashtable iteration gives no defined order.
					action.run();
				}
				catch( Exception e )
				{
					PosUtils.logError( e );
				}
			}
		}
	}

	public static PersonCrypt getInstance()
	{
		if( instance == null )
		{
			instance = new PersonCrypt();
		}

		return instance;
	}

	public static void clearInstance()
	{
		if( instance != null )
		{
			instance.close();
			// After this, getInstance builds a new instance with no key and no acquired actions.
			instance = null;
		}
	}

	@Override
	public void close()
	{
		if( keyExists() )
		{
			key.dispose();
			key = null;
		}

		// Registered actions are dropped along with the key.
		acquiredActions.clear();
	}
}
