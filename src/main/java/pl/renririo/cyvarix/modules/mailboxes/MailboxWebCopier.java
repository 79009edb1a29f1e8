/*
 * Unpacks the mailbox database from a downloaded zip stream into "skrzynki.db" through WebCopier.
 */
package pl.renririo.cyvarix.modules.mailboxes;

import android.content.Context;

import java.util.zip.ZipInputStream;

import pl.renririo.cyvarix.modules.copyutils.WebCopier;

/**
 * Kopiuje bazę skrzynek z paczki zip.
 */
public class MailboxWebCopier extends WebCopier {
  public MailboxWebCopier(Context p, ZipInputStream in, int s) {
    super(p, in, s, "skrzynki.db");
  }
}
