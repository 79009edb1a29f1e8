/*
 * Copies the mailbox database from app assets, passing "skrzynki.db" as both file names
 * AssetsCopier takes.
 */
package pl.renririo.cyvarix.modules.mailboxes;

import android.content.Context;

import pl.renririo.cyvarix.modules.copyutils.AssetsCopier;

/**
 * Kopiuje bazę skrzynki.db z assetów aplikacji.
 */
public class MailboxAssetsCopier extends AssetsCopier {
  private static final String MAILBOX_DB_FILE = "skrzynki.db";

  public MailboxAssetsCopier(Context context) {
    super(context, MAILBOX_DB_FILE, MAILBOX_DB_FILE);
  }
}
