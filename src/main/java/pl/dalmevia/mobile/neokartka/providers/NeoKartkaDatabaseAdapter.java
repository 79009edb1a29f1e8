/*
 * Maps categories, items and order-history entries between entity objects and three
 * content-provider tables, reading rows through cursors into new entities and writing
 * ContentValues back keyed by id or symbol. Every call takes a Context, and the class goes through
 * its ContentResolver, so the adapter itself holds no state beyond its single shared instance. The
 * item sync path runs itemsManagment, which compares server items against stored symbols, then
 * itemManagemntInDatabase, which applies the deletes and inserts as one batch. History entries
 * keep their order, obverse element and response as JSON text, with empty strings standing for
 * absent parts that the mapper turns back into unset fields.
 */
package pl.dalmevia.mobile.neokartka.providers;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashSet;

import pl.dalmevia.mobile.neokartka.entities.HistoryElement;
import pl.dalmevia.mobile.neokartka.entities.ObverseSavedElement;
import pl.dalmevia.mobile.avantispayments.log.DalmeviaLog;
import pl.dalmevia.mobile.neokartka.providers.NewNeoKartkaDatabaseProviderMetaData.CateoryTableMetaData;
import pl.dalmevia.mobile.neokartka.providers.NewNeoKartkaDatabaseProviderMetaData.ItemsTableMetaData;
import pl.dalmevia.mobile.neokartka.providers.NewNeoKartkaDatabaseProviderMetaData.PostOrderTableMetaData;
import pl.dalmevia.mobile.neokartka.service.entities.Category;
import pl.dalmevia.mobile.neokartka.service.entities.Item;
import pl.dalmevia.mobile.neokartka.service.entities.Order;
import pl.dalmevia.mobile.neokartka.service.entities.OrderResponse;

public class NeoKartkaDatabaseAdapter {

	/**
	 * Lazily created shared instance; volatile is needed for double-checked locking so another
	 * thread cannot see the reference before construction has finished.
	 */
	private static volatile NeoKartkaDatabaseAdapter mInstance = null;
	private static final String TAG = "NeoKartkaDatabaseAdapter";

	private NeoKartkaDatabaseAdapter() {

	}

	/**
	 * Singleton DCL Implementantion - thread safety model
	 */
	public static NeoKartkaDatabaseAdapter getInstance() {
		// The unlocked check skips synchronization once the instance exists, and the second check
		// inside the lock stops two threads that both passed the first check from each creating an
		// instance.
		if (mInstance == null) {
			synchronized (NeoKartkaDatabaseAdapter.class) {
				if (mInstance == null) {
					mInstance = new NeoKartkaDatabaseAdapter();
				}
			}
		}

		return mInstance;
	}

	/**
	 * Used to retrieve all categories matching the selection
	 */
	public ArrayList<Category> findAllCategorys(Context context, String selection, String[] selectionArgs) {
		// Returned empty, never null, when the query gives no cursor or no rows.
		ArrayList<Category> category = new ArrayList<Category>();

		Cursor cursorCategorys = context.getContentResolver().query(CateoryTableMetaData.CONTENT_URI, null, selection, selectionArgs, null);
		if (cursorCategorys != null) {
			if (cursorCategorys.moveToFirst()) {
				do {
					// The cursor is already on the current row, so the mapper reads that row only;
					// the do-while is used because moveToFirst has already placed it on row one.
					category.add(mapCategoryEntity(context, cursorCategorys));
				} while (cursorCategorys.moveToNext());
			}

			cursorCategorys.close();
		}

		return category;
	}

	public void deleteAllCategory(Context context) {
		// Null selection and arguments delete every row of the category table.
		context.getContentResolver().delete(CateoryTableMetaData.CONTENT_URI, null, null);
	}

	/**
	 * Used to create a category in the database
	 */
	public int createCategoryEntity(Context context, Category category) {
		ContentValues values = new ContentValues();
		values.put("symbol", category.getSymbol());
		values.put("name", category.getName());
		values.put("_mini", category.getMiniUrl());
		values.put("mini_file_directory", category.getMiniFileDirection());
		values.put("count", category.getCount());
		values.put("parentId", category.getParentId());

		Uri contactUri = context.getContentResolver().insert(CateoryTableMetaData.CONTENT_URI, values);

		// Takes the new row id from the second path segment of the URI returned by insert, so a
		// path such as table/7 yields 7.
		return Integer.parseInt(contactUri.getPathSegments().get(1));
	}

	/**
	 * Used to delete a category in the database
	 */
	public int deleteCategoryEntity(Context context, int contactEntityId) {
		// Returns the number of rows removed, 0 if no row has that id.
		return context.getContentResolver().delete(CateoryTableMetaData.CONTENT_URI, "_id = ?",
				new String[] { Integer.toString(contactEntityId) });
	}


	/**
	 * Used to update a category in the database found by symbol
	 */
	public boolean updateContactEntityBySymbol(Context context, Category category) {
		ContentResolver contentResolver = context.getContentResolver();
		// Returns false rather than throwing when no resolver is available.
		if (contentResolver == null) {
			return false;
		}

		ContentValues values = new ContentValues();
		values.put("symbol", category.getSymbol());
		values.put("name", category.getName());
		values.put("_mini", category.getMiniUrl());
		values.put("mini_file_directory", category.getMiniFileDirection());
		values.put("count", category.getCount());
		values.put("parentId", category.getParentId());

		// Matches on symbol, so every row sharing that symbol is overwritten; true means at least
		// one row changed, false means none matched and nothing is inserted.
		int result = contentResolver.update(CateoryTableMetaData.CONTENT_URI, values, "symbol = ?",
				new String[] { category.getSymbol() });

		return (result > 0);
	}

	/**
	 * Used to retrieve a category in the database found by symbol
	 */

	public Category findContactEntityBySymbol(Context context, String symbol) {

		// Only the first matching row is mapped; the cursor is closed on both the found and
		// not-found paths, and null means no match or no cursor.
		Cursor cursor = context.getContentResolver().query(CateoryTableMetaData.CONTENT_URI, null, "symbol = ?", new String[] { symbol }, " symbol ASC");
		if (cursor != null) {
			if (cursor.moveToFirst()) {

				Category category = mapCategoryEntity(context, cursor);
				cursor.close();
				return category;
			}

			cursor.close();
		}

		return null;
	}

	public void updateCategoryTableFromArray(ArrayList<Category> category, Context context) {
		if (category.size() > 0)
			for (Category Category : category) {
				// Each category is inserted as a new row; none is compared with stored rows, so
				// calling this twice with the same list stores the rows twice.
				createCategoryEntity(context, Category);
			}
	}

	public Category mapCategoryEntity(Context context, Cursor cursor) {
		// Reads columns by name from the row the cursor currently sits on; the caller must have
		// moved the cursor to a valid row and must close it afterwards.
		long id = cursor.getLong(cursor.getColumnIndex("_id"));
		String symbol = cursor.getString(cursor.getColumnIndex("symbol"));
		String name = cursor.getString(cursor.getColumnIndex("name"));
		String miniUrl = cursor.getString(cursor.getColumnIndex("_mini"));
		String miniFileDirection = cursor.getString(cursor.getColumnIndex("mini_file_directory"));
		int itemsCount = cursor.getInt(cursor.getColumnIndex("count"));
		long parentId = cursor.getLong(cursor.getColumnIndex("parentId"));

		Category category = new Category();
		category.setId(id);
		category.setSymbol(symbol);
		category.setName(name);
		category.setMiniUrl(miniUrl);
		category.setMiniFileDirection(miniFileDirection);
		category.setCount(itemsCount);
		category.setParentId(parentId);

		
		return category;
	}

	/*
	 * ITEMS TABLE
	 */

	public ArrayList<Item> findAllItemsAsList(Context context, String selection, String[] selectionArgs) {
		ArrayList<Item> item = new ArrayList<Item>();

		// Same pattern as findAllCategorys, but against the items table and mapped with
		// mapItemEntity.
		Cursor cursorCategorys = context.getContentResolver().query(ItemsTableMetaData.CONTENT_URI, null, selection, selectionArgs, null);
		if (cursorCategorys != null) {
			if (cursorCategorys.moveToFirst()) {
				do {
					item.add(mapItemEntity(context, cursorCategorys));
				} while (cursorCategorys.moveToNext());
			}

			cursorCategorys.close();
		}

		return item;
	}

	public HashSet<String> findAllItemsAsHashSet(Context context, String selection, String[] selectionArgs) {
		HashSet<String> item = new HashSet<String>();

		// Only the symbol column of each row is kept; rows with the same symbol collapse into one
		// set entry.
		Cursor cursorCategorys = context.getContentResolver().query(ItemsTableMetaData.CONTENT_URI, null, selection, selectionArgs, null);
		if (cursorCategorys != null) {
			if (cursorCategorys.moveToFirst()) {
				do {
					String symbol = cursorCategorys.getString(cursorCategorys.getColumnIndex("symbol"));
					item.add(symbol);
				} while (cursorCategorys.moveToNext());
			}

			cursorCategorys.close();
		}

		return item;
	}

	public void itemsManagment(Context context, ArrayList<Item> items) {
		if (items != null && !items.isEmpty()) {

			// The first item's category symbol selects which stored rows are compared, so every
			// item in the list is checked against that one category.
			String selection = "symbolCategory = ?";
			String symbolCategory = items.get(0).getCategorySymbol();
			String[] selectionArgs = new String[] { symbolCategory };

			// symbols of this category stored in the database
			HashSet<String> selectedSymbolsForDelete = findAllItemsAsHashSet(context, selection, selectionArgs);

			// With no stored items in this category, each item is inserted one by one rather than
			// batched.
			if (selectedSymbolsForDelete.isEmpty()) {
				initItemsTable(context, items);
			} else {
				ArrayList<Item> whereString = new ArrayList<Item>();
				// symbols still sent by the server are kept, unknown items are collected for insert
				for (Item item : items) {
					String server = item.getSymbol();
					// Example: stored {A, B, C} and server items A and D; A matches and leaves the
					// set, D is queued for insert, so B and C are deleted and D inserted. A stored
					// item that is sent again is left as it is, not updated.
					if (selectedSymbolsForDelete.contains(server)) {
						selectedSymbolsForDelete.remove(item.getSymbol());
					} else {
						whereString.add(item);
					}
				}
				// On return the set holds only stored symbols the server no longer sends, and the
				// list only items not yet stored.
				itemManagemntInDatabase(context, whereString, selectedSymbolsForDelete);
			}
		}

	}

	private void itemManagemntInDatabase(Context context, ArrayList<Item> whereString, HashSet<String> selectedSymboldForDelete) {
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		if (!selectedSymboldForDelete.isEmpty()) {
			// one placeholder per symbol, each symbol bound as its own argument
			String placeholders = "";
			String[] symbolsForDelete = new String[selectedSymboldForDelete.size()];
			int i = 0;
			for (String selectedSymbolForDelete : selectedSymboldForDelete) {
				// Adds "?, " for every symbol but the last, which gets "?"; for three symbols this
				// builds "?, ?, ?", giving the selection symbol IN ( ?, ?, ? ) with each symbol
				// bound in set iteration order.
				placeholders += (i < selectedSymboldForDelete.size() - 1) ? "?, " : "?";
				symbolsForDelete[i] = selectedSymbolForDelete;

				i++;
			}


			// The delete is queued before the inserts, and the batch applies operations in list
			// order.
			ContentProviderOperation.Builder deleteItems = ContentProviderOperation.newDelete(ItemsTableMetaData.CONTENT_URI);
			deleteItems.withSelection("symbol IN ( " + placeholders + " )", symbolsForDelete);

			operations.add(deleteItems.build());
		}

		if (!whereString.isEmpty()) {
			for (Item item : whereString) {
				ContentProviderOperation.Builder insertItem = ContentProviderOperation.newInsert(ItemsTableMetaData.CONTENT_URI);
				insertItem.withValues(createItemContentValues(item));
				operations.add(insertItem.build());
			}
		}

		// The batch is sent only when there is something to delete or insert.
		if (!selectedSymboldForDelete.isEmpty() || !whereString.isEmpty()) {
			DalmeviaLog.i(TAG, whereString.toString());
			try {
				// Sends all operations to the provider registered under this authority in one
				// applyBatch call.
				context.getContentResolver().applyBatch("pl.dalmevia.mobile.provider.NewNeoKartkaDatabaseProvide", operations);
			} catch (RemoteException e) {
				// Both failures are only logged, so the caller gets no sign that the sync did not
				// take place.
				DalmeviaLog.w(TAG, "itemManagemntInDatabase: RemoteException");
				e.printStackTrace();
			} catch (OperationApplicationException e) {
				DalmeviaLog.w(TAG, "OperationApplicationException: RemoteException");
				e.printStackTrace();
			}
		}
	}

	public void initItemsTable(Context context, ArrayList<Item> items) {
		// Null or empty lists are ignored; otherwise each item becomes a separate insert call.
		if (items != null && items.size() > 0)
			for (Item item : items) {
				createItemEntity(context, item);
			}
	}

	/**
	 * Builds the same column set as createItemEntity, for use in batch insert operations.
	 */
	private ContentValues createItemContentValues(Item item) {
		ContentValues values = new ContentValues();
		values.put("symbol", item.getSymbol());
		values.put("name", item.getName());
		values.put("price", item.getPrice());
		values.put("_mini", item.getMiniUrl());
		values.put("mini_file_directory", item.getMiniFileDirectory());
		values.put("_big", item.getBigUrl());
		values.put("big_file_directory", item.getBigFileDirectory());
		values.put("contents", item.getContents());
		values.put("symbolCategory", item.getCategorySymbol());
		return values;
	}

	/**
	 * Used to create an item in the database
	 */
	public int createItemEntity(Context context, Item item) {
		ContentValues values = new ContentValues();
		values.put("symbol", item.getSymbol());
		values.put("name", item.getName());
		values.put("price", item.getPrice());
		values.put("_mini", item.getMiniUrl());
		values.put("mini_file_directory", item.getMiniFileDirectory());
		values.put("_big", item.getBigUrl());
		values.put("big_file_directory", item.getBigFileDirectory());
		values.put("contents", item.getContents());
		values.put("symbolCategory", item.getCategorySymbol());

		Uri itemUri = context.getContentResolver().insert(ItemsTableMetaData.CONTENT_URI, values);

		// As in createCategoryEntity, the new row id is parsed from the second path segment of the
		// returned URI.
		return Integer.parseInt(itemUri.getPathSegments().get(1));
	}

	/**
	 * Used to delete an item in the database by id
	 */
	public int deleteItemEntityById(Context context, int contactEntityId) {
		return context.getContentResolver().delete(ItemsTableMetaData.CONTENT_URI, "_id = ?", new String[] { Integer.toString(contactEntityId) });
	}

	/**
	 * Used to delete an item in the database by symbol
	 */
	public int deleteItemEntityBySymbol(Context context, String symbol) {
		// Removes every row with that symbol and returns how many went.
		return context.getContentResolver().delete(ItemsTableMetaData.CONTENT_URI, "symbol = ?", new String[] { symbol });
	}

	/**
	 * Used to update an item in the database found by symbol
	 */
	public boolean updateIEntityBySymbol(Context context, Item item) {
		ContentResolver contentResolver = context.getContentResolver();
		if (contentResolver == null) {
			return false;
		}

		ContentValues values = new ContentValues();
		// The item's id is written too, so each row matched by symbol takes that id as well.
		values.put("_id", item.getId());
		values.put("symbol", item.getSymbol());
		values.put("name", item.getName());
		values.put("price", item.getPrice());
		values.put("_mini", item.getMiniUrl());
		values.put("mini_file_directory", item.getMiniFileDirectory());
		values.put("_big", item.getBigUrl());
		values.put("big_file_directory", item.getBigFileDirectory());
		values.put("contents", item.getContents());
		values.put("symbolCategory", item.getCategorySymbol());

		// True when at least one row with the item's symbol was updated; no row is inserted when
		// none match.
		int result = contentResolver.update(ItemsTableMetaData.CONTENT_URI, values, "symbol = ?", new String[] { item.getSymbol() });

		return (result > 0);
	}

	/**
	 * Used to retrieve an item in the database found by symbol
	 */

	public Item findItemEntityBySymbol(Context context, String symbol) {
		// Returns the first row found for the symbol, or null when nothing matches or the query
		// gives no cursor.
		Cursor cursor = context.getContentResolver().query(ItemsTableMetaData.CONTENT_URI, null, "symbol = ?", new String[] { symbol }, " symbol ASC");
		if (cursor != null) {
			if (cursor.moveToFirst()) {

				Item item = mapItemEntity(context, cursor);
				cursor.close();
				return item;
			}

			cursor.close();
		}

		return null;
	}

	/**
	 * Used to map an Item object from the database
	 * 
	 * @param cursor
	 */
	public Item mapItemEntity(Context context, Cursor cursor) {
		// Reads from the current cursor row by column name; price is read as text here.
		long id = cursor.getLong(cursor.getColumnIndex("_id"));
		String symbol = cursor.getString(cursor.getColumnIndex("symbol"));
		String name = cursor.getString(cursor.getColumnIndex("name"));
		String price = cursor.getString(cursor.getColumnIndex("price"));
		String miniUrl = cursor.getString(cursor.getColumnIndex("_mini"));
		String miniFileDirection = cursor.getString(cursor.getColumnIndex("mini_file_directory"));
		String bigUrl = cursor.getString(cursor.getColumnIndex("_big"));
		String bigFileDirection = cursor.getString(cursor.getColumnIndex("big_file_directory"));
		String contents = cursor.getString(cursor.getColumnIndex("contents"));
		String symbolCategory = cursor.getString(cursor.getColumnIndex("symbolCategory"));

		Item item = new Item();
		item.setId(id);
		item.setSymbol(symbol);
		item.setName(name);
		item.setPrice(price);
		item.setMiniUrl(miniUrl);
		item.setMiniFileDirectory(miniFileDirection);
		item.setBigUrl(bigUrl);
		item.setBigFileDirectory(bigFileDirection);
		item.setContents(contents);
		item.setCategorySymbol(symbolCategory);

		return item;
	}
	
	/*
	 * CRUD FOR HISTORY ORDERS LIST
	 */
	
	
	/**
	 * Used to create a HistoryElement in the database
	 */
	public int createHistoryElement(Context context, HistoryElement HistoryElement) {
		ContentValues values = new ContentValues();
				
		// Absent parts are stored as empty strings, which mapHistoryElement later reads as absent,
		// so a null part stays null after a round trip.
		if (HistoryElement.getOrder() != null) {
			values.put("jsonOrder", HistoryElement.getOrder().toJSONObject().toString());			
		} else {
			values.put("jsonOrder", "");
		}
		
		if (HistoryElement.getObverseSavedElement() != null) {
			values.put("jsonCustomJmage", HistoryElement.getObverseSavedElement().toJSONObject().toString());
		} else {
			values.put("jsonCustomJmage", "");
		}
		
		if (HistoryElement.getOrderResponse() != null) {
			values.put("jsonContent", HistoryElement.getOrderResponse().toJSONObject().toString());
			// The symbol column receives the same JSON text as jsonContent, built by a second
			// toJSONObject call.
			values.put("symbol", HistoryElement.getOrderResponse().toJSONObject().toString());
		} else {
			values.put("jsonContent", "");
			values.put("symbol", "");
		}

		Uri HistoryElementUri = context.getContentResolver().insert(PostOrderTableMetaData.CONTENT_URI, values);

		// The new history row id is parsed from the second path segment of the returned URI.
		return Integer.parseInt(HistoryElementUri.getPathSegments().get(1));
	}
	
	/**
	 * Used to retrieve all HistoryElements that exists in the database
	 */
	public ArrayList<HistoryElement> findAllHistoryElements(Context context, String selection, String[] selectionArgs) {
		ArrayList<HistoryElement> orderEntities = new ArrayList<HistoryElement>();

		// Null selection returns every history row; each one is rebuilt from its JSON columns by
		// mapHistoryElement.
		Cursor cursor = context.getContentResolver().query(PostOrderTableMetaData.CONTENT_URI, null, selection, selectionArgs, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					orderEntities.add(mapHistoryElement(context, cursor));
				} while (cursor.moveToNext());
			}

			cursor.close();
		}

		return orderEntities;
	}
	
	
	/**
	 * Used to retrieve a HistoryElements in the database found by id
	 */

	public HistoryElement findHistoryElement(Context context, int orderEntityId) {
		HistoryElement orderEntity = null;

		// Looks up by row id; returns null when no row has it or the query gives no cursor.
		Cursor cursor = context.getContentResolver().query(PostOrderTableMetaData.CONTENT_URI, null, "_id = ?", new String[] { Integer.toString(orderEntityId) }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				orderEntity = mapHistoryElement(context, cursor);
				cursor.close();
				return orderEntity;
			}

			cursor.close();
		}

		return orderEntity;
	}
	
	/**
	 * Used to map an HistoryElement from the database
	 * 
	 * @param cursor
	 */
	public HistoryElement mapHistoryElement(Context context, Cursor cursor) {
		HistoryElement HistoryElement = new HistoryElement();
		
		// Reads every column first, then sets only the parts whose stored text is non-empty,
		// leaving empty parts unset on the new entry.
		int id = cursor.getInt(cursor.getColumnIndex("_id"));
		String orderString = cursor.getString(cursor.getColumnIndex("jsonOrder"));
		String obverseSavedElementString = cursor.getString(cursor.getColumnIndex("jsonCustomJmage"));
		String orderResponseString = cursor.getString(cursor.getColumnIndex("jsonContent"));
		String symbol = cursor.getString(cursor.getColumnIndex("symbol"));
		
		HistoryElement.setId(id);
		if(orderString.length()>0){			
			// Each non-empty JSON string is parsed by the entity's String constructor.
			HistoryElement.setOrder(new Order(orderString));
		}
		if(obverseSavedElementString.length()>0){
			HistoryElement.setObverseSavedElement(new ObverseSavedElement(obverseSavedElementString));
		}
		if(orderResponseString.length()>0){
			HistoryElement.setOrderResponse(new OrderResponse(orderResponseString));
		}
		if(symbol.length()>0){
			// The symbol read back holds whatever text createHistoryElement or
			// updateHistoryElement stored in that column.
			HistoryElement.setSymbol(symbol);
		}

		return HistoryElement;
	}

	
	/**
	 * Used to delete an HistoryElement in the database
	 */
	public int deleteHistoryElement(Context context, int HistoryElementId) {
		return context.getContentResolver().delete(PostOrderTableMetaData.CONTENT_URI, "_id = ?", new String[] { Integer.toString(HistoryElementId) });
	}
	
	
	/**
	 * Used to delete all HistoryElements in the database
	 */
	public int deleteAllHistoryElements(Context context) {
		// Null selection removes every history row; the return value is the count deleted.
		return context.getContentResolver().delete(PostOrderTableMetaData.CONTENT_URI, null, null);
	}
	
	/**
	 * Used to update an HistoryElement in the database
	 */

	public synchronized  boolean updateHistoryElement(Context context, HistoryElement HistoryElement) {
		ContentResolver contentResolver = context.getContentResolver();
		if (contentResolver == null) {
			return false;
		}

		ContentValues values = new ContentValues();
		
		
		// Same column mapping as createHistoryElement, with empty strings for absent parts.
		if (HistoryElement.getOrder() != null) {
			values.put("jsonOrder", HistoryElement.getOrder().toJSONObject().toString());			
		} else {
			values.put("jsonOrder", "");
		}
		
		if (HistoryElement.getObverseSavedElement() != null) {
			values.put("jsonCustomJmage", HistoryElement.getObverseSavedElement().toJSONObject().toString());
		} else {
			values.put("jsonCustomJmage", "");
		}
		
		if (HistoryElement.getOrderResponse() != null) {
			values.put("jsonContent", HistoryElement.getOrderResponse().toJSONObject().toString());
			values.put("symbol", HistoryElement.getOrderResponse().toJSONObject().toString());
		} else {
			values.put("jsonContent", "");
			values.put("symbol", "");
		}


		// Matched by the entry's id; true when at least one row changed, false when none matched.
		int result = contentResolver.update(PostOrderTableMetaData.CONTENT_URI, values, "_id = ?", new String[] { Integer.toString(HistoryElement.getId()) });

		return (result > 0);
	}
	
}
