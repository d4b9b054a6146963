/*
 * Stores and reads the rows of the `accounts` table in a Room database, implementing AccountDao.
 * Each write is a suspending call that opens a database transaction. Full-row writes go through
 * entity adapters that bind all 26 AccountEntity fields, while the narrow updates of sync state
 * and active flag, and the delete, reuse shared compiled statements. One-shot reads bind their
 * arguments, run through CoroutinesRoom and rebuild AccountEntity objects from the cursor. The
 * observe methods return Flows that re-run the same query whenever the accounts table changes. All
 * enum, UUID, Instant and metadata values pass through one shared Converters instance, so whatever
 * a from-method writes must stay readable by the matching to-method.
 */
package no_org.com.emailchat.services;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.EntityUpsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

import no_org.com.emailchat.models.AccountEntity;
import no_org.com.emailchat.models.AccountSyncState;
import no_org.com.emailchat.models.Converters;
import no_org.com.emailchat.models.CredentialKind;
import no_org.com.emailchat.models.ExchangeBootstrapMetadata;
import no_org.com.emailchat.models.ProviderType;
import no_org.com.emailchat.models.ReceiveTransportType;
import no_org.com.emailchat.models.SendTransportType;
import no_org.com.emailchat.models.ServerFamily;
import no_org.com.emailchat.models.TransportAuthScheme;

/**
 * Holds one adapter or shared statement per write operation, all built once in the constructor
 * against the same database and reused by every call. Read methods work differently: each call
 * acquires its own RoomSQLiteQuery, binds it and releases it when done. That separation lets
 * concurrent reads proceed with their own bound arguments, while the write statements are borrowed
 * and returned around each use.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AccountDao_Impl implements AccountDao {
  // Database behind every adapter, shared statement and query in this class. Its beginTransaction,
  // setTransactionSuccessful and endTransaction calls bracket each write method. Passing it into
  // CoroutinesRoom lets Room pick the dispatcher and, for the Flow methods, track invalidation of
  // the accounts table.
  private final RoomDatabase __db;

  // Used only by updateAccount. Its SQL finds the row by the id bound at placeholder 27 and
  // rewrites all 26 columns. Because of the OR ABORT clause, a constraint violation stops the
  // statement and raises an exception, which then rolls back the enclosing transaction.
  private final EntityDeletionOrUpdateAdapter<AccountEntity> __updateAdapterOfAccountEntity;

  // Compiled statement for updateSyncState, borrowed with acquire and handed back with release on
  // every call. If it were not released, the next caller would have to compile a fresh statement
  // instead of reusing this one.
  private final SharedSQLiteStatement __updateSyncStateAccountEntity;

  // Statement for clearActiveAccountSelection. Its SQL has no placeholders, so the acquired
  // statement is executed without any binding step.
  private final SharedSQLiteStatement __clearActiveAccountSelectionAccountEntity;

  // Statement for deleteAccount, with a single placeholder for the account id. Like the other
  // shared statements it must be released after each execution, which the finally block in
  // deleteAccount does.
  private final SharedSQLiteStatement __deleteAccountAccountEntity;

  // Pairs an insert adapter with a plain update adapter, and insertAccount is its only user. If
  // the insert fails on a unique constraint, such as an id that is already stored, the upsertion
  // adapter runs the update for the same entity instead. As a result insertAccount rewrites an
  // existing row rather than adding a second one or failing.
  private final EntityUpsertionAdapter<AccountEntity> __upsertionAdapterOfAccountEntity;

  // One converter instance shared by all binding and reading code in this class. Each typed column
  // is written with a from-method, such as fromUUID or fromInstant, and read back with the
  // matching to-method. If the two sides disagree about the stored form, rows written here cannot
  // be rebuilt by the read methods.
  private final Converters __converters = new Converters();

  // Builds every adapter and shared statement up front against the given database. Nothing runs
  // against the database here; each statement's SQL is compiled when the statement is first
  // acquired. The anonymous adapters capture __converters, which the field initializer has already
  // set by the time the constructor body runs.
  public AccountDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__updateAdapterOfAccountEntity = new EntityDeletionOrUpdateAdapter<AccountEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Sets all 26 columns in the same order as the insert and adds a 27th placeholder for the
        // WHERE clause. Adding a field to AccountEntity means adding a column here, in both bind
        // methods, in the plain update of the upsertion adapter and in every read method, keeping
        // the placeholder positions aligned in each.
        return "UPDATE OR ABORT `accounts` SET `id` = ?,`emailAddress` = ?,`displayName` = ?,`avatarData` = ?,`imapHost` = ?,`imapPort` = ?,`smtpHost` = ?,`smtpPort` = ?,`smtpPortFallback` = ?,`smtpPortOverride` = ?,`credentialKind` = ?,`providerType` = ?,`serverFamily` = ?,`receiveTransport` = ?,`sendTransport` = ?,`receiveAuthScheme` = ?,`sendAuthScheme` = ?,`ewsEndpointUrl` = ?,`autodiscoverEndpointUrl` = ?,`exchangeMetadata` = ?,`lastSyncDate` = ?,`isActive` = ?,`sentFolderName` = ?,`loginUsername` = ?,`syncState` = ?,`appUserId` = ? WHERE `id` = ?";
      }

      // Fills placeholders 1 to 27 from the entity. Every nullable value gets an explicit branch
      // that calls bindNull, so each typed bind call only receives a real value. emailAddress,
      // displayName, imapHost and smtpHost, and the two int ports, are bound with no null branch
      // because the entity provides them as non-null values.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AccountEntity entity) {
        // The id goes through fromUUID into text. If the converter yields null, placeholder 1 is
        // bound as NULL rather than passing null to bindString.
        final String _tmp = __converters.fromUUID(entity.getId());
        if (_tmp == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, _tmp);
        }
        // Bound straight from the getters, so these four text columns are expected to hold a value
        // for every entity written through this adapter.
        statement.bindString(2, entity.getEmailAddress());
        statement.bindString(3, entity.getDisplayName());
        // The avatar bytes are stored as a BLOB. A null array becomes a NULL column, and the
        // readers turn that back into a null byte array.
        if (entity.getAvatarData() == null) {
          statement.bindNull(4);
        } else {
          statement.bindBlob(4, entity.getAvatarData());
        }
        statement.bindString(5, entity.getImapHost());
        // The int port is widened to long because SQLite integer binding takes a long. The readers
        // narrow it back with getInt.
        statement.bindLong(6, entity.getImapPort());
        statement.bindString(7, entity.getSmtpHost());
        statement.bindLong(8, entity.getSmtpPort());
        // The fallback and override ports are nullable Integers and each gets its own NULL branch.
        // For example, an entity with fallback 587 and no override binds 587 at placeholder 9 and
        // NULL at placeholder 10.
        if (entity.getSmtpPortFallback() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getSmtpPortFallback());
        }
        if (entity.getSmtpPortOverride() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getSmtpPortOverride());
        }
        // The credential kind is stored as the text that fromCredentialKind returns. The readers
        // reject a NULL result for this column, so a kind that converts to null cannot be read
        // back.
        final String _tmp_1 = __converters.fromCredentialKind(entity.getCredentialKind());
        if (_tmp_1 == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, _tmp_1);
        }
        // Provider type is stored as converter text. getAccountByEmailAndProvider compares against
        // this exact text, because it converts its argument with the same fromProviderType call.
        final String _tmp_2 = __converters.fromProviderType(entity.getProviderType());
        if (_tmp_2 == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, _tmp_2);
        }
        final String _tmp_3 = __converters.fromServerFamily(entity.getServerFamily());
        if (_tmp_3 == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, _tmp_3);
        }
        // Receive and send transports use separate converters and separate columns (14 and 15), so
        // each direction can hold a different transport type.
        final String _tmp_4 = __converters.fromReceiveTransportType(entity.getReceiveTransport());
        if (_tmp_4 == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, _tmp_4);
        }
        final String _tmp_5 = __converters.fromSendTransportType(entity.getSendTransport());
        if (_tmp_5 == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, _tmp_5);
        }
        // Both auth schemes share fromTransportAuthScheme, but the receive scheme goes to
        // placeholder 16 and the send scheme to 17. Swapping these two lines would silently
        // exchange the values without any error.
        final String _tmp_6 = __converters.fromTransportAuthScheme(entity.getReceiveAuthScheme());
        if (_tmp_6 == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, _tmp_6);
        }
        final String _tmp_7 = __converters.fromTransportAuthScheme(entity.getSendAuthScheme());
        if (_tmp_7 == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, _tmp_7);
        }
        // The two endpoint URLs are optional text. A null getter value is stored as NULL and read
        // back as null.
        if (entity.getEwsEndpointUrl() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getEwsEndpointUrl());
        }
        if (entity.getAutodiscoverEndpointUrl() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getAutodiscoverEndpointUrl());
        }
        // The exchange metadata object is flattened to one text column by the converter. A null
        // result stores NULL, and the readers accept that without throwing.
        final String _tmp_8 = __converters.fromExchangeBootstrapMetadata(entity.getExchangeMetadata());
        if (_tmp_8 == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, _tmp_8);
        }
        // The Instant becomes a Long through fromInstant and is stored as an integer. A null
        // instant, or a null converter result, stores NULL.
        final Long _tmp_9 = __converters.fromInstant(entity.getLastSyncDate());
        if (_tmp_9 == null) {
          statement.bindNull(21);
        } else {
          statement.bindLong(21, _tmp_9);
        }
        // The boolean becomes 1 or 0. The active-account queries filter on isActive = 1, so only
        // rows written with true match them.
        final int _tmp_10 = entity.isActive() ? 1 : 0;
        statement.bindLong(22, _tmp_10);
        if (entity.getSentFolderName() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getSentFolderName());
        }
        if (entity.getLoginUsername() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getLoginUsername());
        }
        // The sync state is optional here. A null converter result stores NULL, and the readers
        // pass that on without throwing.
        final String _tmp_11 = __converters.fromAccountSyncState(entity.getSyncState());
        if (_tmp_11 == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, _tmp_11);
        }
        // appUserId is converted like the primary id but is allowed to be NULL, and the readers
        // keep it nullable.
        final String _tmp_12 = __converters.fromUUID(entity.getAppUserId());
        if (_tmp_12 == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, _tmp_12);
        }
        // Placeholder 27 repeats the id bound at placeholder 1, so the statement reads SET id = X
        // WHERE id = X and finds the row by the entity's own id. An entity whose id matches no row
        // changes nothing and raises no error.
        final String _tmp_13 = __converters.fromUUID(entity.getId());
        if (_tmp_13 == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, _tmp_13);
        }
      }
    };
    // Updates only syncState and lastSyncDate and leaves every other column untouched.
    // Placeholders are 1 for syncState, 2 for lastSyncDate and 3 for the account id;
    // updateSyncState binds them in that order.
    this.__updateSyncStateAccountEntity = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE accounts SET syncState = ?, lastSyncDate = ? WHERE id = ?";
        return _query;
      }
    };
    // Has no WHERE clause, so it sets isActive to 0 on every row. Afterwards no row matches the
    // isActive = 1 queries of getActiveAccount and observeActiveAccount until some account is
    // written back with isActive true.
    this.__clearActiveAccountSelectionAccountEntity = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE accounts SET isActive = 0";
        return _query;
      }
    };
    // Removes the row whose id matches the single placeholder. The id is bound as converter text,
    // so it must be converted the same way the writers stored it.
    this.__deleteAccountAccountEntity = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM accounts WHERE id = ?";
        return _query;
      }
    };
    // The insert uses a plain INSERT with no conflict clause, so a duplicate key raises an
    // exception. The upsertion adapter relies on that failure to switch to the update adapter
    // passed as its second argument.
    this.__upsertionAdapterOfAccountEntity = new EntityUpsertionAdapter<AccountEntity>(new EntityInsertionAdapter<AccountEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Lists the same 26 columns in the same order as the update SQL, with 26 placeholders and
        // no WHERE clause. There is no 27th parameter because no row is being matched.
        return "INSERT INTO `accounts` (`id`,`emailAddress`,`displayName`,`avatarData`,`imapHost`,`imapPort`,`smtpHost`,`smtpPort`,`smtpPortFallback`,`smtpPortOverride`,`credentialKind`,`providerType`,`serverFamily`,`receiveTransport`,`sendTransport`,`receiveAuthScheme`,`sendAuthScheme`,`ewsEndpointUrl`,`autodiscoverEndpointUrl`,`exchangeMetadata`,`lastSyncDate`,`isActive`,`sentFolderName`,`loginUsername`,`syncState`,`appUserId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Binds placeholders 1 to 26 exactly as the update adapter's bind does, without the trailing
      // id. The bind methods in this file must be changed together, or the insert and update paths
      // would store different columns at the same positions.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AccountEntity entity) {
        // The new row's id comes from the entity. This code neither generates one nor checks that
        // one is present; a null converter result is bound as NULL.
        final String _tmp = __converters.fromUUID(entity.getId());
        if (_tmp == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, _tmp);
        }
        statement.bindString(2, entity.getEmailAddress());
        statement.bindString(3, entity.getDisplayName());
        if (entity.getAvatarData() == null) {
          statement.bindNull(4);
        } else {
          statement.bindBlob(4, entity.getAvatarData());
        }
        statement.bindString(5, entity.getImapHost());
        // Same long widening for the IMAP port as in the update adapter. The SMTP port on the next
        // lines follows the same pattern.
        statement.bindLong(6, entity.getImapPort());
        statement.bindString(7, entity.getSmtpHost());
        statement.bindLong(8, entity.getSmtpPort());
        if (entity.getSmtpPortFallback() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getSmtpPortFallback());
        }
        if (entity.getSmtpPortOverride() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getSmtpPortOverride());
        }
        final String _tmp_1 = __converters.fromCredentialKind(entity.getCredentialKind());
        if (_tmp_1 == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, _tmp_1);
        }
        final String _tmp_2 = __converters.fromProviderType(entity.getProviderType());
        if (_tmp_2 == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, _tmp_2);
        }
        final String _tmp_3 = __converters.fromServerFamily(entity.getServerFamily());
        if (_tmp_3 == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, _tmp_3);
        }
        final String _tmp_4 = __converters.fromReceiveTransportType(entity.getReceiveTransport());
        if (_tmp_4 == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, _tmp_4);
        }
        final String _tmp_5 = __converters.fromSendTransportType(entity.getSendTransport());
        if (_tmp_5 == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, _tmp_5);
        }
        final String _tmp_6 = __converters.fromTransportAuthScheme(entity.getReceiveAuthScheme());
        if (_tmp_6 == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, _tmp_6);
        }
        final String _tmp_7 = __converters.fromTransportAuthScheme(entity.getSendAuthScheme());
        if (_tmp_7 == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, _tmp_7);
        }
        if (entity.getEwsEndpointUrl() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getEwsEndpointUrl());
        }
        if (entity.getAutodiscoverEndpointUrl() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getAutodiscoverEndpointUrl());
        }
        final String _tmp_8 = __converters.fromExchangeBootstrapMetadata(entity.getExchangeMetadata());
        if (_tmp_8 == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, _tmp_8);
        }
        final Long _tmp_9 = __converters.fromInstant(entity.getLastSyncDate());
        if (_tmp_9 == null) {
          statement.bindNull(21);
        } else {
          statement.bindLong(21, _tmp_9);
        }
        // isActive is stored as 1 or 0 on insert too. Upserting an account with true does not
        // clear the flag on other rows; clearActiveAccountSelection does that separately.
        final int _tmp_10 = entity.isActive() ? 1 : 0;
        statement.bindLong(22, _tmp_10);
        if (entity.getSentFolderName() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getSentFolderName());
        }
        if (entity.getLoginUsername() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getLoginUsername());
        }
        final String _tmp_11 = __converters.fromAccountSyncState(entity.getSyncState());
        if (_tmp_11 == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, _tmp_11);
        }
        // The last inserted value is appUserId at placeholder 26. Its position matches the last
        // column listed in the insert SQL.
        final String _tmp_12 = __converters.fromUUID(entity.getAppUserId());
        if (_tmp_12 == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, _tmp_12);
        }
      }
    }, new EntityDeletionOrUpdateAdapter<AccountEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Plain UPDATE used by the upsert fallback. It differs from the updateAccount SQL only in
        // lacking OR ABORT, and since ABORT is SQLite's default conflict resolution, both
        // statements fail the same way on a constraint violation.
        return "UPDATE `accounts` SET `id` = ?,`emailAddress` = ?,`displayName` = ?,`avatarData` = ?,`imapHost` = ?,`imapPort` = ?,`smtpHost` = ?,`smtpPort` = ?,`smtpPortFallback` = ?,`smtpPortOverride` = ?,`credentialKind` = ?,`providerType` = ?,`serverFamily` = ?,`receiveTransport` = ?,`sendTransport` = ?,`receiveAuthScheme` = ?,`sendAuthScheme` = ?,`ewsEndpointUrl` = ?,`autodiscoverEndpointUrl` = ?,`exchangeMetadata` = ?,`lastSyncDate` = ?,`isActive` = ?,`sentFolderName` = ?,`loginUsername` = ?,`syncState` = ?,`appUserId` = ? WHERE `id` = ?";
      }

      // Same 27-placeholder binding as the standalone update adapter. It runs only after the
      // insert has failed on a unique constraint, and it rewrites the existing row with the
      // entity's values.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AccountEntity entity) {
        final String _tmp = __converters.fromUUID(entity.getId());
        if (_tmp == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, _tmp);
        }
        statement.bindString(2, entity.getEmailAddress());
        statement.bindString(3, entity.getDisplayName());
        if (entity.getAvatarData() == null) {
          statement.bindNull(4);
        } else {
          statement.bindBlob(4, entity.getAvatarData());
        }
        statement.bindString(5, entity.getImapHost());
        statement.bindLong(6, entity.getImapPort());
        statement.bindString(7, entity.getSmtpHost());
        statement.bindLong(8, entity.getSmtpPort());
        if (entity.getSmtpPortFallback() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getSmtpPortFallback());
        }
        if (entity.getSmtpPortOverride() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getSmtpPortOverride());
        }
        final String _tmp_1 = __converters.fromCredentialKind(entity.getCredentialKind());
        if (_tmp_1 == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, _tmp_1);
        }
        final String _tmp_2 = __converters.fromProviderType(entity.getProviderType());
        if (_tmp_2 == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, _tmp_2);
        }
        final String _tmp_3 = __converters.fromServerFamily(entity.getServerFamily());
        if (_tmp_3 == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, _tmp_3);
        }
        final String _tmp_4 = __converters.fromReceiveTransportType(entity.getReceiveTransport());
        if (_tmp_4 == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, _tmp_4);
        }
        final String _tmp_5 = __converters.fromSendTransportType(entity.getSendTransport());
        if (_tmp_5 == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, _tmp_5);
        }
        final String _tmp_6 = __converters.fromTransportAuthScheme(entity.getReceiveAuthScheme());
        if (_tmp_6 == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, _tmp_6);
        }
        final String _tmp_7 = __converters.fromTransportAuthScheme(entity.getSendAuthScheme());
        if (_tmp_7 == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, _tmp_7);
        }
        if (entity.getEwsEndpointUrl() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getEwsEndpointUrl());
        }
        if (entity.getAutodiscoverEndpointUrl() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getAutodiscoverEndpointUrl());
        }
        final String _tmp_8 = __converters.fromExchangeBootstrapMetadata(entity.getExchangeMetadata());
        if (_tmp_8 == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, _tmp_8);
        }
        final Long _tmp_9 = __converters.fromInstant(entity.getLastSyncDate());
        if (_tmp_9 == null) {
          statement.bindNull(21);
        } else {
          statement.bindLong(21, _tmp_9);
        }
        final int _tmp_10 = entity.isActive() ? 1 : 0;
        statement.bindLong(22, _tmp_10);
        if (entity.getSentFolderName() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getSentFolderName());
        }
        if (entity.getLoginUsername() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getLoginUsername());
        }
        final String _tmp_11 = __converters.fromAccountSyncState(entity.getSyncState());
        if (_tmp_11 == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, _tmp_11);
        }
        final String _tmp_12 = __converters.fromUUID(entity.getAppUserId());
        if (_tmp_12 == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, _tmp_12);
        }
        // As in the other update, the final placeholder repeats the entity id so the fallback
        // update targets the row whose key made the insert fail.
        final String _tmp_13 = __converters.fromUUID(entity.getId());
        if (_tmp_13 == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, _tmp_13);
        }
      }
    });
  }

  // Rewrites the stored row that has the account's id, using every field of the entity. The row
  // count returned by handle is discarded, so an update that matches no row finishes normally and
  // the caller is not told. The Continuation parameter makes this a Kotlin suspending call; the
  // returned Object is its completion result.
  @Override
  public Object updateAccount(final AccountEntity account,
      final Continuation<? super Unit> $completion) {
    // Passing true asks CoroutinesRoom to run the block in a transaction context, keeping this
    // write off the caller's thread and ordered with the other writes of this DAO.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Begin, mark successful, end: if handle throws, setTransactionSuccessful is skipped and
        // endTransaction in the finally block rolls the update back instead of committing it.
        __db.beginTransaction();
        try {
          __updateAdapterOfAccountEntity.handle(account);
          __db.setTransactionSuccessful();
          // Unit.INSTANCE is the Kotlin unit value that the suspending caller receives once the
          // commit has finished.
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Sets the sync state and last sync time of one account without touching its other columns. A
  // null lastSyncDate is stored as NULL, which clears any earlier timestamp. An id that matches no
  // row updates nothing and raises no error.
  @Override
  public Object updateSyncState(final UUID accountId, final AccountSyncState syncState,
      final Instant lastSyncDate, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Borrows the shared compiled statement. It is bound fresh on every call, because the
        // previous call's values stay on the statement until they are overwritten.
        final SupportSQLiteStatement _stmt = __updateSyncStateAccountEntity.acquire();
        int _argIndex = 1;
        // Placeholder 1 is the sync state as converter text. A null result binds NULL, which the
        // readers accept because syncState is nullable when read.
        final String _tmp = __converters.fromAccountSyncState(syncState);
        if (_tmp == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, _tmp);
        }
        _argIndex = 2;
        // Placeholder 2 is the instant converted to a Long. For example, a null lastSyncDate
        // converts to null here and binds NULL.
        final Long _tmp_1 = __converters.fromInstant(lastSyncDate);
        if (_tmp_1 == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, _tmp_1);
        }
        _argIndex = 3;
        // Placeholder 3 is the WHERE id. It goes through fromUUID, the same converter the adapters
        // use, so the text compared matches the stored key format.
        final String _tmp_2 = __converters.fromUUID(accountId);
        if (_tmp_2 == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, _tmp_2);
        }
        // The outer try exists only so that release in its finally runs whether the transaction
        // commits or throws.
        try {
          __db.beginTransaction();
          try {
            // The affected-row count is ignored, so callers cannot tell whether an account was
            // found and updated.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Returns the statement to the shared slot so the next updateSyncState call can reuse
          // the compiled SQL instead of compiling it again.
          __updateSyncStateAccountEntity.release(_stmt);
        }
      }
    }, $completion);
  }

  // Sets isActive to 0 on every account in one transaction. It is the only write here that affects
  // more than one row, and on an empty table it changes nothing.
  @Override
  public Object clearActiveAccountSelection(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // There are no placeholders, so the statement is executed directly after acquisition
        // without a binding step.
        final SupportSQLiteStatement _stmt = __clearActiveAccountSelectionAccountEntity.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Released in the outer finally, which runs even when the update throws, so later calls
          // can reuse the shared statement.
          __clearActiveAccountSelectionAccountEntity.release(_stmt);
        }
      }
    }, $completion);
  }

  // Removes the account row with the given id. Deleting an id that does not exist completes
  // normally without reporting anything. Whether related rows elsewhere are affected depends on
  // the schema, not on this method.
  @Override
  public Object deleteAccount(final UUID accountId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The shared delete statement is borrowed here and bound with the single id argument
        // before the transaction starts.
        final SupportSQLiteStatement _stmt = __deleteAccountAccountEntity.acquire();
        int _argIndex = 1;
        // The id goes through the same converter used when the row was written, so the text
        // compared against the id column has the same form.
        final String _tmp = __converters.fromUUID(accountId);
        if (_tmp == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, _tmp);
        }
        try {
          __db.beginTransaction();
          try {
            // The number of deleted rows is discarded. The transaction commits only if the delete
            // did not throw.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // The finally block returns the statement even when the delete fails, keeping the shared
          // compiled statement available to later calls.
          __deleteAccountAccountEntity.release(_stmt);
        }
      }
    }, $completion);
  }

  // Despite its name, this upserts: the entity is inserted, and if the insert fails on a unique
  // constraint the existing row is rewritten with all of the entity's fields. Calling it twice
  // with the same entity therefore leaves one row, not two.
  @Override
  public Object insertAccount(final AccountEntity account,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The insert and any fallback update both run inside this one transaction, so a failure
          // in either rolls back the whole call.
          __upsertionAdapterOfAccountEntity.upsert(account);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Looks up one account by id and returns null when none exists. The query is acquired and bound
  // on the calling thread before CoroutinesRoom.execute. It is released only inside call, after
  // the cursor has been read, so the bound arguments stay valid while the query runs elsewhere.
  @Override
  public Object getAccountById(final UUID accountId,
      final Continuation<? super AccountEntity> $completion) {
    // LIMIT 1 stops after the first matching row. With id as the lookup key, at most one entity is
    // built.
    final String _sql = "SELECT * FROM accounts WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final String _tmp = __converters.fromUUID(accountId);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    // The signal is handed to CoroutinesRoom.execute, which cancels it if the calling coroutine is
    // cancelled while the read is pending.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means the read runs without opening a transaction. That is enough for a single SELECT
    // statement.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<AccountEntity>() {
      @Override
      @Nullable
      public AccountEntity call() throws Exception {
        // The cursor is opened on the worker thread chosen by CoroutinesRoom. The false argument
        // leaves the cursor as returned instead of copying it into memory.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are resolved by name once per query rather than by fixed index.
          // getColumnIndexOrThrow fails immediately if SELECT * does not return a column this code
          // reads, for example appUserId on a table that lacks it.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfEmailAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "emailAddress");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfAvatarData = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarData");
          final int _cursorIndexOfImapHost = CursorUtil.getColumnIndexOrThrow(_cursor, "imapHost");
          final int _cursorIndexOfImapPort = CursorUtil.getColumnIndexOrThrow(_cursor, "imapPort");
          final int _cursorIndexOfSmtpHost = CursorUtil.getColumnIndexOrThrow(_cursor, "smtpHost");
          final int _cursorIndexOfSmtpPort = CursorUtil.getColumnIndexOrThrow(_cursor, "smtpPort");
          final int _cursorIndexOfSmtpPortFallback = CursorUtil.getColumnIndexOrThrow(_cursor, "smtpPortFallback");
          final int _cursorIndexOfSmtpPortOverride = CursorUtil.getColumnIndexOrThrow(_cursor, "smtpPortOverride");
          final int _cursorIndexOfCredentialKind = CursorUtil.getColumnIndexOrThrow(_cursor, "credentialKind");
          final int _cursorIndexOfProviderType = CursorUtil.getColumnIndexOrThrow(_cursor, "providerType");
          final int _cursorIndexOfServerFamily = CursorUtil.getColumnIndexOrThrow(_cursor, "serverFamily");
          final int _cursorIndexOfReceiveTransport = CursorUtil.getColumnIndexOrThrow(_cursor, "receiveTransport");
          final int _cursorIndexOfSendTransport = CursorUtil.getColumnIndexOrThrow(_cursor, "sendTransport");
          final int _cursorIndexOfReceiveAuthScheme = CursorUtil.getColumnIndexOrThrow(_cursor, "receiveAuthScheme");
          final int _cursorIndexOfSendAuthScheme = CursorUtil.getColumnIndexOrThrow(_cursor, "sendAuthScheme");
          final int _cursorIndexOfEwsEndpointUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "ewsEndpointUrl");
          final int _cursorIndexOfAutodiscoverEndpointUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "autodiscoverEndpointUrl");
          final int _cursorIndexOfExchangeMetadata = CursorUtil.getColumnIndexOrThrow(_cursor, "exchangeMetadata");
          final int _cursorIndexOfLastSyncDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSyncDate");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfSentFolderName = CursorUtil.getColumnIndexOrThrow(_cursor, "sentFolderName");
          final int _cursorIndexOfLoginUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "loginUsername");
          final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "syncState");
          final int _cursorIndexOfAppUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "appUserId");
          final AccountEntity _result;
          // moveToFirst returns false on an empty result, so a missing account leads to the null
          // branch below instead of an exception.
          if (_cursor.moveToFirst()) {
            final String _tmp_1;
            // A NULL id column is passed to the converter as null. If toUUID then yields null, the
            // row is rejected with IllegalStateException, because AccountEntity requires an id.
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfId);
            }
            final UUID _tmpId;
            final UUID _tmp_2 = __converters.toUUID(_tmp_1);
            if (_tmp_2 == null) {
              throw new IllegalStateException("Expected NON-NULL 'java.util.UUID', but it was NULL.");
            } else {
              _tmpId = _tmp_2;
            }
            final String _tmpEmailAddress;
            // These text columns are read without an isNull check, matching the writers, which
            // bind them without a null branch.
            _tmpEmailAddress = _cursor.getString(_cursorIndexOfEmailAddress);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final byte[] _tmpAvatarData;
            // The avatar BLOB is read only when present. A NULL column yields null, and getBlob is
            // not called on it.
            if (_cursor.isNull(_cursorIndexOfAvatarData)) {
              _tmpAvatarData = null;
            } else {
              _tmpAvatarData = _cursor.getBlob(_cursorIndexOfAvatarData);
            }
            final String _tmpImapHost;
            _tmpImapHost = _cursor.getString(_cursorIndexOfImapHost);
            final int _tmpImapPort;
            // The ports were written with bindLong and are read with getInt. Values fit as long as
            // they were ints when written.
            _tmpImapPort = _cursor.getInt(_cursorIndexOfImapPort);
            final String _tmpSmtpHost;
            _tmpSmtpHost = _cursor.getString(_cursorIndexOfSmtpHost);
            final int _tmpSmtpPort;
            _tmpSmtpPort = _cursor.getInt(_cursorIndexOfSmtpPort);
            final Integer _tmpSmtpPortFallback;
            // The nullable ports are boxed. A NULL column gives null and a stored 587 gives
            // Integer 587, so the caller can tell a missing port from port 0.
            if (_cursor.isNull(_cursorIndexOfSmtpPortFallback)) {
              _tmpSmtpPortFallback = null;
            } else {
              _tmpSmtpPortFallback = _cursor.getInt(_cursorIndexOfSmtpPortFallback);
            }
            final Integer _tmpSmtpPortOverride;
            if (_cursor.isNull(_cursorIndexOfSmtpPortOverride)) {
              _tmpSmtpPortOverride = null;
            } else {
              _tmpSmtpPortOverride = _cursor.getInt(_cursorIndexOfSmtpPortOverride);
            }
            final CredentialKind _tmpCredentialKind;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfCredentialKind)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfCredentialKind);
            }
            // The seven enum-typed columns (credential kind, provider, server family, both
            // transports and both auth schemes) must convert to a non-null value. Otherwise the
            // whole read fails with IllegalStateException, and no partially filled entity is
            // returned.
            final CredentialKind _tmp_4 = __converters.toCredentialKind(_tmp_3);
            if (_tmp_4 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.CredentialKind', but it was NULL.");
            } else {
              _tmpCredentialKind = _tmp_4;
            }
            final ProviderType _tmpProviderType;
            final String _tmp_5;
            if (_cursor.isNull(_cursorIndexOfProviderType)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getString(_cursorIndexOfProviderType);
            }
            final ProviderType _tmp_6 = __converters.toProviderType(_tmp_5);
            if (_tmp_6 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.ProviderType', but it was NULL.");
            } else {
              _tmpProviderType = _tmp_6;
            }
            final ServerFamily _tmpServerFamily;
            final String _tmp_7;
            if (_cursor.isNull(_cursorIndexOfServerFamily)) {
              _tmp_7 = null;
            } else {
              _tmp_7 = _cursor.getString(_cursorIndexOfServerFamily);
            }
            final ServerFamily _tmp_8 = __converters.toServerFamily(_tmp_7);
            if (_tmp_8 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.ServerFamily', but it was NULL.");
            } else {
              _tmpServerFamily = _tmp_8;
            }
            final ReceiveTransportType _tmpReceiveTransport;
            final String _tmp_9;
            if (_cursor.isNull(_cursorIndexOfReceiveTransport)) {
              _tmp_9 = null;
            } else {
              _tmp_9 = _cursor.getString(_cursorIndexOfReceiveTransport);
            }
            final ReceiveTransportType _tmp_10 = __converters.toReceiveTransportType(_tmp_9);
            if (_tmp_10 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.ReceiveTransportType', but it was NULL.");
            } else {
              _tmpReceiveTransport = _tmp_10;
            }
            final SendTransportType _tmpSendTransport;
            final String _tmp_11;
            if (_cursor.isNull(_cursorIndexOfSendTransport)) {
              _tmp_11 = null;
            } else {
              _tmp_11 = _cursor.getString(_cursorIndexOfSendTransport);
            }
            final SendTransportType _tmp_12 = __converters.toSendTransportType(_tmp_11);
            if (_tmp_12 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.SendTransportType', but it was NULL.");
            } else {
              _tmpSendTransport = _tmp_12;
            }
            final TransportAuthScheme _tmpReceiveAuthScheme;
            final String _tmp_13;
            if (_cursor.isNull(_cursorIndexOfReceiveAuthScheme)) {
              _tmp_13 = null;
            } else {
              _tmp_13 = _cursor.getString(_cursorIndexOfReceiveAuthScheme);
            }
            // The receive and send auth schemes are read from separate columns with the same
            // converter, mirroring the two writes at placeholders 16 and 17.
            final TransportAuthScheme _tmp_14 = __converters.toTransportAuthScheme(_tmp_13);
            if (_tmp_14 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.TransportAuthScheme', but it was NULL.");
            } else {
              _tmpReceiveAuthScheme = _tmp_14;
            }
            final TransportAuthScheme _tmpSendAuthScheme;
            final String _tmp_15;
            if (_cursor.isNull(_cursorIndexOfSendAuthScheme)) {
              _tmp_15 = null;
            } else {
              _tmp_15 = _cursor.getString(_cursorIndexOfSendAuthScheme);
            }
            final TransportAuthScheme _tmp_16 = __converters.toTransportAuthScheme(_tmp_15);
            if (_tmp_16 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.TransportAuthScheme', but it was NULL.");
            } else {
              _tmpSendAuthScheme = _tmp_16;
            }
            final String _tmpEwsEndpointUrl;
            if (_cursor.isNull(_cursorIndexOfEwsEndpointUrl)) {
              _tmpEwsEndpointUrl = null;
            } else {
              _tmpEwsEndpointUrl = _cursor.getString(_cursorIndexOfEwsEndpointUrl);
            }
            final String _tmpAutodiscoverEndpointUrl;
            if (_cursor.isNull(_cursorIndexOfAutodiscoverEndpointUrl)) {
              _tmpAutodiscoverEndpointUrl = null;
            } else {
              _tmpAutodiscoverEndpointUrl = _cursor.getString(_cursorIndexOfAutodiscoverEndpointUrl);
            }
            final ExchangeBootstrapMetadata _tmpExchangeMetadata;
            final String _tmp_17;
            if (_cursor.isNull(_cursorIndexOfExchangeMetadata)) {
              _tmp_17 = null;
            } else {
              _tmp_17 = _cursor.getString(_cursorIndexOfExchangeMetadata);
            }
            // Unlike the enum columns, the metadata is passed through as whatever the converter
            // returns for the stored text or null, with no null check. The same holds for
            // lastSyncDate, syncState and appUserId.
            _tmpExchangeMetadata = __converters.toExchangeBootstrapMetadata(_tmp_17);
            final Instant _tmpLastSyncDate;
            final Long _tmp_18;
            if (_cursor.isNull(_cursorIndexOfLastSyncDate)) {
              _tmp_18 = null;
            } else {
              _tmp_18 = _cursor.getLong(_cursorIndexOfLastSyncDate);
            }
            // lastSyncDate stays null when the column is NULL, which is how updateSyncState
            // records that no sync time is set.
            _tmpLastSyncDate = __converters.toInstant(_tmp_18);
            final boolean _tmpIsActive;
            final int _tmp_19;
            _tmp_19 = _cursor.getInt(_cursorIndexOfIsActive);
            // Any non-zero integer counts as active. For example, a stored 1 gives true and a
            // stored 0 gives false, matching the 1 and 0 written by the adapters.
            _tmpIsActive = _tmp_19 != 0;
            final String _tmpSentFolderName;
            if (_cursor.isNull(_cursorIndexOfSentFolderName)) {
              _tmpSentFolderName = null;
            } else {
              _tmpSentFolderName = _cursor.getString(_cursorIndexOfSentFolderName);
            }
            final String _tmpLoginUsername;
            if (_cursor.isNull(_cursorIndexOfLoginUsername)) {
              _tmpLoginUsername = null;
            } else {
              _tmpLoginUsername = _cursor.getString(_cursorIndexOfLoginUsername);
            }
            final AccountSyncState _tmpSyncState;
            final String _tmp_20;
            if (_cursor.isNull(_cursorIndexOfSyncState)) {
              _tmp_20 = null;
            } else {
              _tmp_20 = _cursor.getString(_cursorIndexOfSyncState);
            }
            _tmpSyncState = __converters.toAccountSyncState(_tmp_20);
            final UUID _tmpAppUserId;
            final String _tmp_21;
            if (_cursor.isNull(_cursorIndexOfAppUserId)) {
              _tmp_21 = null;
            } else {
              _tmp_21 = _cursor.getString(_cursorIndexOfAppUserId);
            }
            _tmpAppUserId = __converters.toUUID(_tmp_21);
            // Arguments follow the column order of the SQL. A new field must be placed at the same
            // position in this constructor call in every read method.
            _result = new AccountEntity(_tmpId,_tmpEmailAddress,_tmpDisplayName,_tmpAvatarData,_tmpImapHost,_tmpImapPort,_tmpSmtpHost,_tmpSmtpPort,_tmpSmtpPortFallback,_tmpSmtpPortOverride,_tmpCredentialKind,_tmpProviderType,_tmpServerFamily,_tmpReceiveTransport,_tmpSendTransport,_tmpReceiveAuthScheme,_tmpSendAuthScheme,_tmpEwsEndpointUrl,_tmpAutodiscoverEndpointUrl,_tmpExchangeMetadata,_tmpLastSyncDate,_tmpIsActive,_tmpSentFolderName,_tmpLoginUsername,_tmpSyncState,_tmpAppUserId);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed before the query is released. Both happen in the finally block,
          // so a conversion exception still frees them.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns a Flow that emits the account with this id and re-emits whenever the accounts table is
  // invalidated by any write. It emits null while no such row exists, for example right after
  // deleteAccount for this id. The query is bound once here and reused for every emission.
  @Override
  public Flow<AccountEntity> observeAccountById(final UUID accountId) {
    final String _sql = "SELECT * FROM accounts WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final String _tmp = __converters.fromUUID(accountId);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    // The table array names what Room watches. A write to any row of accounts, not only this
    // account, triggers a fresh query and emission.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"accounts"}, new Callable<AccountEntity>() {
      @Override
      @Nullable
      public AccountEntity call() throws Exception {
        // call runs again on each invalidation, reading the current row through the same bound
        // query.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfEmailAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "emailAddress");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfAvatarData = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarData");
          final int _cursorIndexOfImapHost = CursorUtil.getColumnIndexOrThrow(_cursor, "imapHost");
          final int _cursorIndexOfImapPort = CursorUtil.getColumnIndexOrThrow(_cursor, "imapPort");
          final int _cursorIndexOfSmtpHost = CursorUtil.getColumnIndexOrThrow(_cursor, "smtpHost");
          final int _cursorIndexOfSmtpPort = CursorUtil.getColumnIndexOrThrow(_cursor, "smtpPort");
          final int _cursorIndexOfSmtpPortFallback = CursorUtil.getColumnIndexOrThrow(_cursor, "smtpPortFallback");
          final int _cursorIndexOfSmtpPortOverride = CursorUtil.getColumnIndexOrThrow(_cursor, "smtpPortOverride");
          final int _cursorIndexOfCredentialKind = CursorUtil.getColumnIndexOrThrow(_cursor, "credentialKind");
          final int _cursorIndexOfProviderType = CursorUtil.getColumnIndexOrThrow(_cursor, "providerType");
          final int _cursorIndexOfServerFamily = CursorUtil.getColumnIndexOrThrow(_cursor, "serverFamily");
          final int _cursorIndexOfReceiveTransport = CursorUtil.getColumnIndexOrThrow(_cursor, "receiveTransport");
          final int _cursorIndexOfSendTransport = CursorUtil.getColumnIndexOrThrow(_cursor, "sendTransport");
          final int _cursorIndexOfReceiveAuthScheme = CursorUtil.getColumnIndexOrThrow(_cursor, "receiveAuthScheme");
          final int _cursorIndexOfSendAuthScheme = CursorUtil.getColumnIndexOrThrow(_cursor, "sendAuthScheme");
          final int _cursorIndexOfEwsEndpointUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "ewsEndpointUrl");
          final int _cursorIndexOfAutodiscoverEndpointUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "autodiscoverEndpointUrl");
          final int _cursorIndexOfExchangeMetadata = CursorUtil.getColumnIndexOrThrow(_cursor, "exchangeMetadata");
          final int _cursorIndexOfLastSyncDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSyncDate");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfSentFolderName = CursorUtil.getColumnIndexOrThrow(_cursor, "sentFolderName");
          final int _cursorIndexOfLoginUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "loginUsername");
          final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "syncState");
          final int _cursorIndexOfAppUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "appUserId");
          final AccountEntity _result;
          // An empty result emits null rather than ending the Flow, so collectors see the account
          // disappear and can see it return if it is written again.
          if (_cursor.moveToFirst()) {
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfId);
            }
            final UUID _tmpId;
            // Each emission applies the same non-null id check as the one-shot reads. A bad row
            // makes this emission throw, and the exception reaches the Flow's collector.
            final UUID _tmp_2 = __converters.toUUID(_tmp_1);
            if (_tmp_2 == null) {
              throw new IllegalStateException("Expected NON-NULL 'java.util.UUID', but it was NULL.");
            } else {
              _tmpId = _tmp_2;
            }
            final String _tmpEmailAddress;
            _tmpEmailAddress = _cursor.getString(_cursorIndexOfEmailAddress);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final byte[] _tmpAvatarData;
            if (_cursor.isNull(_cursorIndexOfAvatarData)) {
              _tmpAvatarData = null;
            } else {
              _tmpAvatarData = _cursor.getBlob(_cursorIndexOfAvatarData);
            }
            final String _tmpImapHost;
            _tmpImapHost = _cursor.getString(_cursorIndexOfImapHost);
            final int _tmpImapPort;
            _tmpImapPort = _cursor.getInt(_cursorIndexOfImapPort);
            final String _tmpSmtpHost;
            _tmpSmtpHost = _cursor.getString(_cursorIndexOfSmtpHost);
            final int _tmpSmtpPort;
            _tmpSmtpPort = _cursor.getInt(_cursorIndexOfSmtpPort);
            final Integer _tmpSmtpPortFallback;
            if (_cursor.isNull(_cursorIndexOfSmtpPortFallback)) {
              _tmpSmtpPortFallback = null;
            } else {
              _tmpSmtpPortFallback = _cursor.getInt(_cursorIndexOfSmtpPortFallback);
            }
            final Integer _tmpSmtpPortOverride;
            if (_cursor.isNull(_cursorIndexOfSmtpPortOverride)) {
              _tmpSmtpPortOverride = null;
            } else {
              _tmpSmtpPortOverride = _cursor.getInt(_cursorIndexOfSmtpPortOverride);
            }
            final CredentialKind _tmpCredentialKind;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfCredentialKind)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfCredentialKind);
            }
            final CredentialKind _tmp_4 = __converters.toCredentialKind(_tmp_3);
            if (_tmp_4 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.CredentialKind', but it was NULL.");
            } else {
              _tmpCredentialKind = _tmp_4;
            }
            final ProviderType _tmpProviderType;
            final String _tmp_5;
            if (_cursor.isNull(_cursorIndexOfProviderType)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getString(_cursorIndexOfProviderType);
            }
            final ProviderType _tmp_6 = __converters.toProviderType(_tmp_5);
            if (_tmp_6 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.ProviderType', but it was NULL.");
            } else {
              _tmpProviderType = _tmp_6;
            }
            final ServerFamily _tmpServerFamily;
            final String _tmp_7;
            if (_cursor.isNull(_cursorIndexOfServerFamily)) {
              _tmp_7 = null;
            } else {
              _tmp_7 = _cursor.getString(_cursorIndexOfServerFamily);
            }
            final ServerFamily _tmp_8 = __converters.toServerFamily(_tmp_7);
            if (_tmp_8 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.ServerFamily', but it was NULL.");
            } else {
              _tmpServerFamily = _tmp_8;
            }
            final ReceiveTransportType _tmpReceiveTransport;
            final String _tmp_9;
            if (_cursor.isNull(_cursorIndexOfReceiveTransport)) {
              _tmp_9 = null;
            } else {
              _tmp_9 = _cursor.getString(_cursorIndexOfReceiveTransport);
            }
            final ReceiveTransportType _tmp_10 = __converters.toReceiveTransportType(_tmp_9);
            if (_tmp_10 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.ReceiveTransportType', but it was NULL.");
            } else {
              _tmpReceiveTransport = _tmp_10;
            }
            final SendTransportType _tmpSendTransport;
            final String _tmp_11;
            if (_cursor.isNull(_cursorIndexOfSendTransport)) {
              _tmp_11 = null;
            } else {
              _tmp_11 = _cursor.getString(_cursorIndexOfSendTransport);
            }
            final SendTransportType _tmp_12 = __converters.toSendTransportType(_tmp_11);
            if (_tmp_12 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.SendTransportType', but it was NULL.");
            } else {
              _tmpSendTransport = _tmp_12;
            }
            final TransportAuthScheme _tmpReceiveAuthScheme;
            final String _tmp_13;
            if (_cursor.isNull(_cursorIndexOfReceiveAuthScheme)) {
              _tmp_13 = null;
            } else {
              _tmp_13 = _cursor.getString(_cursorIndexOfReceiveAuthScheme);
            }
            final TransportAuthScheme _tmp_14 = __converters.toTransportAuthScheme(_tmp_13);
            if (_tmp_14 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.TransportAuthScheme', but it was NULL.");
            } else {
              _tmpReceiveAuthScheme = _tmp_14;
            }
            final TransportAuthScheme _tmpSendAuthScheme;
            final String _tmp_15;
            if (_cursor.isNull(_cursorIndexOfSendAuthScheme)) {
              _tmp_15 = null;
            } else {
              _tmp_15 = _cursor.getString(_cursorIndexOfSendAuthScheme);
            }
            final TransportAuthScheme _tmp_16 = __converters.toTransportAuthScheme(_tmp_15);
            if (_tmp_16 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.TransportAuthScheme', but it was NULL.");
            } else {
              _tmpSendAuthScheme = _tmp_16;
            }
            final String _tmpEwsEndpointUrl;
            if (_cursor.isNull(_cursorIndexOfEwsEndpointUrl)) {
              _tmpEwsEndpointUrl = null;
            } else {
              _tmpEwsEndpointUrl = _cursor.getString(_cursorIndexOfEwsEndpointUrl);
            }
            final String _tmpAutodiscoverEndpointUrl;
            if (_cursor.isNull(_cursorIndexOfAutodiscoverEndpointUrl)) {
              _tmpAutodiscoverEndpointUrl = null;
            } else {
              _tmpAutodiscoverEndpointUrl = _cursor.getString(_cursorIndexOfAutodiscoverEndpointUrl);
            }
            final ExchangeBootstrapMetadata _tmpExchangeMetadata;
            final String _tmp_17;
            if (_cursor.isNull(_cursorIndexOfExchangeMetadata)) {
              _tmp_17 = null;
            } else {
              _tmp_17 = _cursor.getString(_cursorIndexOfExchangeMetadata);
            }
            // The optional columns in this Flow are converted exactly as in getAccountById, so
            // both read paths return equal entities for the same row.
            _tmpExchangeMetadata = __converters.toExchangeBootstrapMetadata(_tmp_17);
            final Instant _tmpLastSyncDate;
            final Long _tmp_18;
            if (_cursor.isNull(_cursorIndexOfLastSyncDate)) {
              _tmp_18 = null;
            } else {
              _tmp_18 = _cursor.getLong(_cursorIndexOfLastSyncDate);
            }
            _tmpLastSyncDate = __converters.toInstant(_tmp_18);
            final boolean _tmpIsActive;
            final int _tmp_19;
            _tmp_19 = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmp_19 != 0;
            final String _tmpSentFolderName;
            if (_cursor.isNull(_cursorIndexOfSentFolderName)) {
              _tmpSentFolderName = null;
            } else {
              _tmpSentFolderName = _cursor.getString(_cursorIndexOfSentFolderName);
            }
            final String _tmpLoginUsername;
            if (_cursor.isNull(_cursorIndexOfLoginUsername)) {
              _tmpLoginUsername = null;
            } else {
              _tmpLoginUsername = _cursor.getString(_cursorIndexOfLoginUsername);
            }
            final AccountSyncState _tmpSyncState;
            final String _tmp_20;
            if (_cursor.isNull(_cursorIndexOfSyncState)) {
              _tmp_20 = null;
            } else {
              _tmp_20 = _cursor.getString(_cursorIndexOfSyncState);
            }
            _tmpSyncState = __converters.toAccountSyncState(_tmp_20);
            final UUID _tmpAppUserId;
            final String _tmp_21;
            if (_cursor.isNull(_cursorIndexOfAppUserId)) {
              _tmp_21 = null;
            } else {
              _tmp_21 = _cursor.getString(_cursorIndexOfAppUserId);
            }
            _tmpAppUserId = __converters.toUUID(_tmp_21);
            _result = new AccountEntity(_tmpId,_tmpEmailAddress,_tmpDisplayName,_tmpAvatarData,_tmpImapHost,_tmpImapPort,_tmpSmtpHost,_tmpSmtpPort,_tmpSmtpPortFallback,_tmpSmtpPortOverride,_tmpCredentialKind,_tmpProviderType,_tmpServerFamily,_tmpReceiveTransport,_tmpSendTransport,_tmpReceiveAuthScheme,_tmpSendAuthScheme,_tmpEwsEndpointUrl,_tmpAutodiscoverEndpointUrl,_tmpExchangeMetadata,_tmpLastSyncDate,_tmpIsActive,_tmpSentFolderName,_tmpLoginUsername,_tmpSyncState,_tmpAppUserId);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Only the cursor is closed here. The query must stay bound for the next re-run, so its
          // release is moved to finalize below.
          _cursor.close();
        }
      }

      // Releases the query when the callable is garbage-collected, that is, once the Flow no
      // longer holds it. Releasing inside call would break every emission after the first.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Emits the first row flagged active, or null when none is. With no ORDER BY, if several rows
  // have isActive set, which of them is emitted is not fixed by this query.
  // clearActiveAccountSelection resets the flag on all rows.
  @Override
  public Flow<AccountEntity> observeActiveAccount() {
    final String _sql = "SELECT * FROM accounts WHERE isActive = 1 LIMIT 1";
    // Zero arguments, because the filter value 1 is written into the SQL. Nothing is bound before
    // the Flow starts.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"accounts"}, new Callable<AccountEntity>() {
      @Override
      @Nullable
      public AccountEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfEmailAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "emailAddress");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfAvatarData = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarData");
          final int _cursorIndexOfImapHost = CursorUtil.getColumnIndexOrThrow(_cursor, "imapHost");
          final int _cursorIndexOfImapPort = CursorUtil.getColumnIndexOrThrow(_cursor, "imapPort");
          final int _cursorIndexOfSmtpHost = CursorUtil.getColumnIndexOrThrow(_cursor, "smtpHost");
          final int _cursorIndexOfSmtpPort = CursorUtil.getColumnIndexOrThrow(_cursor, "smtpPort");
          final int _cursorIndexOfSmtpPortFallback = CursorUtil.getColumnIndexOrThrow(_cursor, "smtpPortFallback");
          final int _cursorIndexOfSmtpPortOverride = CursorUtil.getColumnIndexOrThrow(_cursor, "smtpPortOverride");
          final int _cursorIndexOfCredentialKind = CursorUtil.getColumnIndexOrThrow(_cursor, "credentialKind");
          final int _cursorIndexOfProviderType = CursorUtil.getColumnIndexOrThrow(_cursor, "providerType");
          final int _cursorIndexOfServerFamily = CursorUtil.getColumnIndexOrThrow(_cursor, "serverFamily");
          final int _cursorIndexOfReceiveTransport = CursorUtil.getColumnIndexOrThrow(_cursor, "receiveTransport");
          final int _cursorIndexOfSendTransport = CursorUtil.getColumnIndexOrThrow(_cursor, "sendTransport");
          final int _cursorIndexOfReceiveAuthScheme = CursorUtil.getColumnIndexOrThrow(_cursor, "receiveAuthScheme");
          final int _cursorIndexOfSendAuthScheme = CursorUtil.getColumnIndexOrThrow(_cursor, "sendAuthScheme");
          final int _cursorIndexOfEwsEndpointUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "ewsEndpointUrl");
          final int _cursorIndexOfAutodiscoverEndpointUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "autodiscoverEndpointUrl");
          final int _cursorIndexOfExchangeMetadata = CursorUtil.getColumnIndexOrThrow(_cursor, "exchangeMetadata");
          final int _cursorIndexOfLastSyncDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSyncDate");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfSentFolderName = CursorUtil.getColumnIndexOrThrow(_cursor, "sentFolderName");
          final int _cursorIndexOfLoginUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "loginUsername");
          final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "syncState");
          final int _cursorIndexOfAppUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "appUserId");
          final AccountEntity _result;
          // Local names start from _tmp here rather than _tmp_1 because this method has no bound
          // argument of its own. The conversions below are the same as in the id lookup.
          if (_cursor.moveToFirst()) {
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfId);
            }
            final UUID _tmpId;
            final UUID _tmp_1 = __converters.toUUID(_tmp);
            if (_tmp_1 == null) {
              throw new IllegalStateException("Expected NON-NULL 'java.util.UUID', but it was NULL.");
            } else {
              _tmpId = _tmp_1;
            }
            final String _tmpEmailAddress;
            _tmpEmailAddress = _cursor.getString(_cursorIndexOfEmailAddress);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final byte[] _tmpAvatarData;
            if (_cursor.isNull(_cursorIndexOfAvatarData)) {
              _tmpAvatarData = null;
            } else {
              _tmpAvatarData = _cursor.getBlob(_cursorIndexOfAvatarData);
            }
            final String _tmpImapHost;
            _tmpImapHost = _cursor.getString(_cursorIndexOfImapHost);
            final int _tmpImapPort;
            _tmpImapPort = _cursor.getInt(_cursorIndexOfImapPort);
            final String _tmpSmtpHost;
            _tmpSmtpHost = _cursor.getString(_cursorIndexOfSmtpHost);
            final int _tmpSmtpPort;
            _tmpSmtpPort = _cursor.getInt(_cursorIndexOfSmtpPort);
            final Integer _tmpSmtpPortFallback;
            if (_cursor.isNull(_cursorIndexOfSmtpPortFallback)) {
              _tmpSmtpPortFallback = null;
            } else {
              _tmpSmtpPortFallback = _cursor.getInt(_cursorIndexOfSmtpPortFallback);
            }
            final Integer _tmpSmtpPortOverride;
            if (_cursor.isNull(_cursorIndexOfSmtpPortOverride)) {
              _tmpSmtpPortOverride = null;
            } else {
              _tmpSmtpPortOverride = _cursor.getInt(_cursorIndexOfSmtpPortOverride);
            }
            final CredentialKind _tmpCredentialKind;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCredentialKind)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfCredentialKind);
            }
            final CredentialKind _tmp_3 = __converters.toCredentialKind(_tmp_2);
            if (_tmp_3 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.CredentialKind', but it was NULL.");
            } else {
              _tmpCredentialKind = _tmp_3;
            }
            final ProviderType _tmpProviderType;
            final String _tmp_4;
            if (_cursor.isNull(_cursorIndexOfProviderType)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getString(_cursorIndexOfProviderType);
            }
            final ProviderType _tmp_5 = __converters.toProviderType(_tmp_4);
            if (_tmp_5 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.ProviderType', but it was NULL.");
            } else {
              _tmpProviderType = _tmp_5;
            }
            final ServerFamily _tmpServerFamily;
            final String _tmp_6;
            if (_cursor.isNull(_cursorIndexOfServerFamily)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getString(_cursorIndexOfServerFamily);
            }
            final ServerFamily _tmp_7 = __converters.toServerFamily(_tmp_6);
            if (_tmp_7 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.ServerFamily', but it was NULL.");
            } else {
              _tmpServerFamily = _tmp_7;
            }
            final ReceiveTransportType _tmpReceiveTransport;
            final String _tmp_8;
            if (_cursor.isNull(_cursorIndexOfReceiveTransport)) {
              _tmp_8 = null;
            } else {
              _tmp_8 = _cursor.getString(_cursorIndexOfReceiveTransport);
            }
            final ReceiveTransportType _tmp_9 = __converters.toReceiveTransportType(_tmp_8);
            if (_tmp_9 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.ReceiveTransportType', but it was NULL.");
            } else {
              _tmpReceiveTransport = _tmp_9;
            }
            final SendTransportType _tmpSendTransport;
            final String _tmp_10;
            if (_cursor.isNull(_cursorIndexOfSendTransport)) {
              _tmp_10 = null;
            } else {
              _tmp_10 = _cursor.getString(_cursorIndexOfSendTransport);
            }
            final SendTransportType _tmp_11 = __converters.toSendTransportType(_tmp_10);
            if (_tmp_11 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.SendTransportType', but it was NULL.");
            } else {
              _tmpSendTransport = _tmp_11;
            }
            final TransportAuthScheme _tmpReceiveAuthScheme;
            final String _tmp_12;
            if (_cursor.isNull(_cursorIndexOfReceiveAuthScheme)) {
              _tmp_12 = null;
            } else {
              _tmp_12 = _cursor.getString(_cursorIndexOfReceiveAuthScheme);
            }
            final TransportAuthScheme _tmp_13 = __converters.toTransportAuthScheme(_tmp_12);
            if (_tmp_13 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.TransportAuthScheme', but it was NULL.");
            } else {
              _tmpReceiveAuthScheme = _tmp_13;
            }
            final TransportAuthScheme _tmpSendAuthScheme;
            final String _tmp_14;
            if (_cursor.isNull(_cursorIndexOfSendAuthScheme)) {
              _tmp_14 = null;
            } else {
              _tmp_14 = _cursor.getString(_cursorIndexOfSendAuthScheme);
            }
            final TransportAuthScheme _tmp_15 = __converters.toTransportAuthScheme(_tmp_14);
            if (_tmp_15 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.TransportAuthScheme', but it was NULL.");
            } else {
              _tmpSendAuthScheme = _tmp_15;
            }
            final String _tmpEwsEndpointUrl;
            if (_cursor.isNull(_cursorIndexOfEwsEndpointUrl)) {
              _tmpEwsEndpointUrl = null;
            } else {
              _tmpEwsEndpointUrl = _cursor.getString(_cursorIndexOfEwsEndpointUrl);
            }
            final String _tmpAutodiscoverEndpointUrl;
            if (_cursor.isNull(_cursorIndexOfAutodiscoverEndpointUrl)) {
              _tmpAutodiscoverEndpointUrl = null;
            } else {
              _tmpAutodiscoverEndpointUrl = _cursor.getString(_cursorIndexOfAutodiscoverEndpointUrl);
            }
            final ExchangeBootstrapMetadata _tmpExchangeMetadata;
            final String _tmp_16;
            if (_cursor.isNull(_cursorIndexOfExchangeMetadata)) {
              _tmp_16 = null;
            } else {
              _tmp_16 = _cursor.getString(_cursorIndexOfExchangeMetadata);
            }
            _tmpExchangeMetadata = __converters.toExchangeBootstrapMetadata(_tmp_16);
            final Instant _tmpLastSyncDate;
            final Long _tmp_17;
            if (_cursor.isNull(_cursorIndexOfLastSyncDate)) {
              _tmp_17 = null;
            } else {
              _tmp_17 = _cursor.getLong(_cursorIndexOfLastSyncDate);
            }
            // The last sync time is restored through toInstant. A row cleared by updateSyncState
            // with a null date yields null here.
            _tmpLastSyncDate = __converters.toInstant(_tmp_17);
            final boolean _tmpIsActive;
            final int _tmp_18;
            _tmp_18 = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmp_18 != 0;
            final String _tmpSentFolderName;
            if (_cursor.isNull(_cursorIndexOfSentFolderName)) {
              _tmpSentFolderName = null;
            } else {
              _tmpSentFolderName = _cursor.getString(_cursorIndexOfSentFolderName);
            }
            final String _tmpLoginUsername;
            if (_cursor.isNull(_cursorIndexOfLoginUsername)) {
              _tmpLoginUsername = null;
            } else {
              _tmpLoginUsername = _cursor.getString(_cursorIndexOfLoginUsername);
            }
            final AccountSyncState _tmpSyncState;
            final String _tmp_19;
            if (_cursor.isNull(_cursorIndexOfSyncState)) {
              _tmp_19 = null;
            } else {
              _tmp_19 = _cursor.getString(_cursorIndexOfSyncState);
            }
            _tmpSyncState = __converters.toAccountSyncState(_tmp_19);
            final UUID _tmpAppUserId;
            final String _tmp_20;
            if (_cursor.isNull(_cursorIndexOfAppUserId)) {
              _tmp_20 = null;
            } else {
              _tmp_20 = _cursor.getString(_cursorIndexOfAppUserId);
            }
            _tmpAppUserId = __converters.toUUID(_tmp_20);
            _result = new AccountEntity(_tmpId,_tmpEmailAddress,_tmpDisplayName,_tmpAvatarData,_tmpImapHost,_tmpImapPort,_tmpSmtpHost,_tmpSmtpPort,_tmpSmtpPortFallback,_tmpSmtpPortOverride,_tmpCredentialKind,_tmpProviderType,_tmpServerFamily,_tmpReceiveTransport,_tmpSendTransport,_tmpReceiveAuthScheme,_tmpSendAuthScheme,_tmpEwsEndpointUrl,_tmpAutodiscoverEndpointUrl,_tmpExchangeMetadata,_tmpLastSyncDate,_tmpIsActive,_tmpSentFolderName,_tmpLoginUsername,_tmpSyncState,_tmpAppUserId);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed on every emission, including when a conversion throws. The query
          // itself is still released only through finalize.
          _cursor.close();
        }
      }

      // Same deferred release as in observeAccountById. The zero-argument query lives as long as
      // the callable that re-runs it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Finds an account by email address and returns null if there is none. The address is compared
  // with = against the stored text. With LIMIT 1 and no ORDER BY, which of several rows with the
  // same address is returned is not fixed by this query.
  @Override
  public Object getAccountByEmail(final String emailAddress,
      final Continuation<? super AccountEntity> $completion) {
    final String _sql = "SELECT * FROM accounts WHERE emailAddress = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The address is bound with bindString and no null branch, so callers are expected to pass an
    // actual address.
    _statement.bindString(_argIndex, emailAddress);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<AccountEntity>() {
      @Override
      @Nullable
      public AccountEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfEmailAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "emailAddress");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfAvatarData = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarData");
          final int _cursorIndexOfImapHost = CursorUtil.getColumnIndexOrThrow(_cursor, "imapHost");
          final int _cursorIndexOfImapPort = CursorUtil.getColumnIndexOrThrow(_cursor, "imapPort");
          final int _cursorIndexOfSmtpHost = CursorUtil.getColumnIndexOrThrow(_cursor, "smtpHost");
          final int _cursorIndexOfSmtpPort = CursorUtil.getColumnIndexOrThrow(_cursor, "smtpPort");
          final int _cursorIndexOfSmtpPortFallback = CursorUtil.getColumnIndexOrThrow(_cursor, "smtpPortFallback");
          final int _cursorIndexOfSmtpPortOverride = CursorUtil.getColumnIndexOrThrow(_cursor, "smtpPortOverride");
          final int _cursorIndexOfCredentialKind = CursorUtil.getColumnIndexOrThrow(_cursor, "credentialKind");
          final int _cursorIndexOfProviderType = CursorUtil.getColumnIndexOrThrow(_cursor, "providerType");
          final int _cursorIndexOfServerFamily = CursorUtil.getColumnIndexOrThrow(_cursor, "serverFamily");
          final int _cursorIndexOfReceiveTransport = CursorUtil.getColumnIndexOrThrow(_cursor, "receiveTransport");
          final int _cursorIndexOfSendTransport = CursorUtil.getColumnIndexOrThrow(_cursor, "sendTransport");
          final int _cursorIndexOfReceiveAuthScheme = CursorUtil.getColumnIndexOrThrow(_cursor, "receiveAuthScheme");
          final int _cursorIndexOfSendAuthScheme = CursorUtil.getColumnIndexOrThrow(_cursor, "sendAuthScheme");
          final int _cursorIndexOfEwsEndpointUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "ewsEndpointUrl");
          final int _cursorIndexOfAutodiscoverEndpointUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "autodiscoverEndpointUrl");
          final int _cursorIndexOfExchangeMetadata = CursorUtil.getColumnIndexOrThrow(_cursor, "exchangeMetadata");
          final int _cursorIndexOfLastSyncDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSyncDate");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfSentFolderName = CursorUtil.getColumnIndexOrThrow(_cursor, "sentFolderName");
          final int _cursorIndexOfLoginUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "loginUsername");
          final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "syncState");
          final int _cursorIndexOfAppUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "appUserId");
          final AccountEntity _result;
          // If no row matches, moveToFirst fails and the method returns null. An existing row with
          // an unreadable enum column throws instead.
          if (_cursor.moveToFirst()) {
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfId);
            }
            final UUID _tmpId;
            final UUID _tmp_1 = __converters.toUUID(_tmp);
            if (_tmp_1 == null) {
              throw new IllegalStateException("Expected NON-NULL 'java.util.UUID', but it was NULL.");
            } else {
              _tmpId = _tmp_1;
            }
            final String _tmpEmailAddress;
            _tmpEmailAddress = _cursor.getString(_cursorIndexOfEmailAddress);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final byte[] _tmpAvatarData;
            if (_cursor.isNull(_cursorIndexOfAvatarData)) {
              _tmpAvatarData = null;
            } else {
              _tmpAvatarData = _cursor.getBlob(_cursorIndexOfAvatarData);
            }
            final String _tmpImapHost;
            _tmpImapHost = _cursor.getString(_cursorIndexOfImapHost);
            final int _tmpImapPort;
            _tmpImapPort = _cursor.getInt(_cursorIndexOfImapPort);
            final String _tmpSmtpHost;
            _tmpSmtpHost = _cursor.getString(_cursorIndexOfSmtpHost);
            final int _tmpSmtpPort;
            _tmpSmtpPort = _cursor.getInt(_cursorIndexOfSmtpPort);
            final Integer _tmpSmtpPortFallback;
            if (_cursor.isNull(_cursorIndexOfSmtpPortFallback)) {
              _tmpSmtpPortFallback = null;
            } else {
              _tmpSmtpPortFallback = _cursor.getInt(_cursorIndexOfSmtpPortFallback);
            }
            final Integer _tmpSmtpPortOverride;
            if (_cursor.isNull(_cursorIndexOfSmtpPortOverride)) {
              _tmpSmtpPortOverride = null;
            } else {
              _tmpSmtpPortOverride = _cursor.getInt(_cursorIndexOfSmtpPortOverride);
            }
            final CredentialKind _tmpCredentialKind;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCredentialKind)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfCredentialKind);
            }
            final CredentialKind _tmp_3 = __converters.toCredentialKind(_tmp_2);
            if (_tmp_3 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.CredentialKind', but it was NULL.");
            } else {
              _tmpCredentialKind = _tmp_3;
            }
            final ProviderType _tmpProviderType;
            final String _tmp_4;
            if (_cursor.isNull(_cursorIndexOfProviderType)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getString(_cursorIndexOfProviderType);
            }
            final ProviderType _tmp_5 = __converters.toProviderType(_tmp_4);
            if (_tmp_5 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.ProviderType', but it was NULL.");
            } else {
              _tmpProviderType = _tmp_5;
            }
            final ServerFamily _tmpServerFamily;
            final String _tmp_6;
            if (_cursor.isNull(_cursorIndexOfServerFamily)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getString(_cursorIndexOfServerFamily);
            }
            final ServerFamily _tmp_7 = __converters.toServerFamily(_tmp_6);
            if (_tmp_7 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.ServerFamily', but it was NULL.");
            } else {
              _tmpServerFamily = _tmp_7;
            }
            final ReceiveTransportType _tmpReceiveTransport;
            final String _tmp_8;
            if (_cursor.isNull(_cursorIndexOfReceiveTransport)) {
              _tmp_8 = null;
            } else {
              _tmp_8 = _cursor.getString(_cursorIndexOfReceiveTransport);
            }
            final ReceiveTransportType _tmp_9 = __converters.toReceiveTransportType(_tmp_8);
            if (_tmp_9 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.ReceiveTransportType', but it was NULL.");
            } else {
              _tmpReceiveTransport = _tmp_9;
            }
            final SendTransportType _tmpSendTransport;
            final String _tmp_10;
            if (_cursor.isNull(_cursorIndexOfSendTransport)) {
              _tmp_10 = null;
            } else {
              _tmp_10 = _cursor.getString(_cursorIndexOfSendTransport);
            }
            final SendTransportType _tmp_11 = __converters.toSendTransportType(_tmp_10);
            if (_tmp_11 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.SendTransportType', but it was NULL.");
            } else {
              _tmpSendTransport = _tmp_11;
            }
            final TransportAuthScheme _tmpReceiveAuthScheme;
            final String _tmp_12;
            if (_cursor.isNull(_cursorIndexOfReceiveAuthScheme)) {
              _tmp_12 = null;
            } else {
              _tmp_12 = _cursor.getString(_cursorIndexOfReceiveAuthScheme);
            }
            final TransportAuthScheme _tmp_13 = __converters.toTransportAuthScheme(_tmp_12);
            if (_tmp_13 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.TransportAuthScheme', but it was NULL.");
            } else {
              _tmpReceiveAuthScheme = _tmp_13;
            }
            final TransportAuthScheme _tmpSendAuthScheme;
            final String _tmp_14;
            if (_cursor.isNull(_cursorIndexOfSendAuthScheme)) {
              _tmp_14 = null;
            } else {
              _tmp_14 = _cursor.getString(_cursorIndexOfSendAuthScheme);
            }
            final TransportAuthScheme _tmp_15 = __converters.toTransportAuthScheme(_tmp_14);
            if (_tmp_15 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.TransportAuthScheme', but it was NULL.");
            } else {
              _tmpSendAuthScheme = _tmp_15;
            }
            final String _tmpEwsEndpointUrl;
            if (_cursor.isNull(_cursorIndexOfEwsEndpointUrl)) {
              _tmpEwsEndpointUrl = null;
            } else {
              _tmpEwsEndpointUrl = _cursor.getString(_cursorIndexOfEwsEndpointUrl);
            }
            final String _tmpAutodiscoverEndpointUrl;
            if (_cursor.isNull(_cursorIndexOfAutodiscoverEndpointUrl)) {
              _tmpAutodiscoverEndpointUrl = null;
            } else {
              _tmpAutodiscoverEndpointUrl = _cursor.getString(_cursorIndexOfAutodiscoverEndpointUrl);
            }
            final ExchangeBootstrapMetadata _tmpExchangeMetadata;
            final String _tmp_16;
            if (_cursor.isNull(_cursorIndexOfExchangeMetadata)) {
              _tmp_16 = null;
            } else {
              _tmp_16 = _cursor.getString(_cursorIndexOfExchangeMetadata);
            }
            _tmpExchangeMetadata = __converters.toExchangeBootstrapMetadata(_tmp_16);
            final Instant _tmpLastSyncDate;
            final Long _tmp_17;
            if (_cursor.isNull(_cursorIndexOfLastSyncDate)) {
              _tmp_17 = null;
            } else {
              _tmp_17 = _cursor.getLong(_cursorIndexOfLastSyncDate);
            }
            _tmpLastSyncDate = __converters.toInstant(_tmp_17);
            final boolean _tmpIsActive;
            final int _tmp_18;
            _tmp_18 = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmp_18 != 0;
            final String _tmpSentFolderName;
            if (_cursor.isNull(_cursorIndexOfSentFolderName)) {
              _tmpSentFolderName = null;
            } else {
              _tmpSentFolderName = _cursor.getString(_cursorIndexOfSentFolderName);
            }
            final String _tmpLoginUsername;
            if (_cursor.isNull(_cursorIndexOfLoginUsername)) {
              _tmpLoginUsername = null;
            } else {
              _tmpLoginUsername = _cursor.getString(_cursorIndexOfLoginUsername);
            }
            final AccountSyncState _tmpSyncState;
            final String _tmp_19;
            if (_cursor.isNull(_cursorIndexOfSyncState)) {
              _tmp_19 = null;
            } else {
              _tmp_19 = _cursor.getString(_cursorIndexOfSyncState);
            }
            _tmpSyncState = __converters.toAccountSyncState(_tmp_19);
            final UUID _tmpAppUserId;
            final String _tmp_20;
            if (_cursor.isNull(_cursorIndexOfAppUserId)) {
              _tmp_20 = null;
            } else {
              _tmp_20 = _cursor.getString(_cursorIndexOfAppUserId);
            }
            _tmpAppUserId = __converters.toUUID(_tmp_20);
            _result = new AccountEntity(_tmpId,_tmpEmailAddress,_tmpDisplayName,_tmpAvatarData,_tmpImapHost,_tmpImapPort,_tmpSmtpHost,_tmpSmtpPort,_tmpSmtpPortFallback,_tmpSmtpPortOverride,_tmpCredentialKind,_tmpProviderType,_tmpServerFamily,_tmpReceiveTransport,_tmpSendTransport,_tmpReceiveAuthScheme,_tmpSendAuthScheme,_tmpEwsEndpointUrl,_tmpAutodiscoverEndpointUrl,_tmpExchangeMetadata,_tmpLastSyncDate,_tmpIsActive,_tmpSentFolderName,_tmpLoginUsername,_tmpSyncState,_tmpAppUserId);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The finally block closes the cursor and releases the one-shot query, whether the row
          // was converted or a conversion threw.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Finds an account by email address and provider together, so the same address stored under
  // different providers is told apart. Returns null when no row has both values.
  @Override
  public Object getAccountByEmailAndProvider(final String emailAddress,
      final ProviderType providerType,
      final Continuation<? super AccountEntity> $completion) {
    final String _sql = "SELECT * FROM accounts WHERE emailAddress = ? AND providerType = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, emailAddress);
    _argIndex = 2;
    // The provider argument is converted with the same fromProviderType used by the writers. For
    // example, the text stored for a provider is exactly the text compared here; a null result
    // binds NULL, which = never matches in SQL.
    final String _tmp = __converters.fromProviderType(providerType);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, _tmp);
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<AccountEntity>() {
      @Override
      @Nullable
      public AccountEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfEmailAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "emailAddress");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfAvatarData = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarData");
          final int _cursorIndexOfImapHost = CursorUtil.getColumnIndexOrThrow(_cursor, "imapHost");
          final int _cursorIndexOfImapPort = CursorUtil.getColumnIndexOrThrow(_cursor, "imapPort");
          final int _cursorIndexOfSmtpHost = CursorUtil.getColumnIndexOrThrow(_cursor, "smtpHost");
          final int _cursorIndexOfSmtpPort = CursorUtil.getColumnIndexOrThrow(_cursor, "smtpPort");
          final int _cursorIndexOfSmtpPortFallback = CursorUtil.getColumnIndexOrThrow(_cursor, "smtpPortFallback");
          final int _cursorIndexOfSmtpPortOverride = CursorUtil.getColumnIndexOrThrow(_cursor, "smtpPortOverride");
          final int _cursorIndexOfCredentialKind = CursorUtil.getColumnIndexOrThrow(_cursor, "credentialKind");
          final int _cursorIndexOfProviderType = CursorUtil.getColumnIndexOrThrow(_cursor, "providerType");
          final int _cursorIndexOfServerFamily = CursorUtil.getColumnIndexOrThrow(_cursor, "serverFamily");
          final int _cursorIndexOfReceiveTransport = CursorUtil.getColumnIndexOrThrow(_cursor, "receiveTransport");
          final int _cursorIndexOfSendTransport = CursorUtil.getColumnIndexOrThrow(_cursor, "sendTransport");
          final int _cursorIndexOfReceiveAuthScheme = CursorUtil.getColumnIndexOrThrow(_cursor, "receiveAuthScheme");
          final int _cursorIndexOfSendAuthScheme = CursorUtil.getColumnIndexOrThrow(_cursor, "sendAuthScheme");
          final int _cursorIndexOfEwsEndpointUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "ewsEndpointUrl");
          final int _cursorIndexOfAutodiscoverEndpointUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "autodiscoverEndpointUrl");
          final int _cursorIndexOfExchangeMetadata = CursorUtil.getColumnIndexOrThrow(_cursor, "exchangeMetadata");
          final int _cursorIndexOfLastSyncDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSyncDate");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfSentFolderName = CursorUtil.getColumnIndexOrThrow(_cursor, "sentFolderName");
          final int _cursorIndexOfLoginUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "loginUsername");
          final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "syncState");
          final int _cursorIndexOfAppUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "appUserId");
          final AccountEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfId);
            }
            final UUID _tmpId;
            final UUID _tmp_2 = __converters.toUUID(_tmp_1);
            if (_tmp_2 == null) {
              throw new IllegalStateException("Expected NON-NULL 'java.util.UUID', but it was NULL.");
            } else {
              _tmpId = _tmp_2;
            }
            final String _tmpEmailAddress;
            _tmpEmailAddress = _cursor.getString(_cursorIndexOfEmailAddress);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final byte[] _tmpAvatarData;
            if (_cursor.isNull(_cursorIndexOfAvatarData)) {
              _tmpAvatarData = null;
            } else {
              _tmpAvatarData = _cursor.getBlob(_cursorIndexOfAvatarData);
            }
            final String _tmpImapHost;
            _tmpImapHost = _cursor.getString(_cursorIndexOfImapHost);
            final int _tmpImapPort;
            _tmpImapPort = _cursor.getInt(_cursorIndexOfImapPort);
            final String _tmpSmtpHost;
            _tmpSmtpHost = _cursor.getString(_cursorIndexOfSmtpHost);
            final int _tmpSmtpPort;
            _tmpSmtpPort = _cursor.getInt(_cursorIndexOfSmtpPort);
            final Integer _tmpSmtpPortFallback;
            if (_cursor.isNull(_cursorIndexOfSmtpPortFallback)) {
              _tmpSmtpPortFallback = null;
            } else {
              _tmpSmtpPortFallback = _cursor.getInt(_cursorIndexOfSmtpPortFallback);
            }
            final Integer _tmpSmtpPortOverride;
            if (_cursor.isNull(_cursorIndexOfSmtpPortOverride)) {
              _tmpSmtpPortOverride = null;
            } else {
              _tmpSmtpPortOverride = _cursor.getInt(_cursorIndexOfSmtpPortOverride);
            }
            final CredentialKind _tmpCredentialKind;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfCredentialKind)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfCredentialKind);
            }
            final CredentialKind _tmp_4 = __converters.toCredentialKind(_tmp_3);
            if (_tmp_4 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.CredentialKind', but it was NULL.");
            } else {
              _tmpCredentialKind = _tmp_4;
            }
            // Named with a _1 suffix so it stays distinct from the providerType parameter's bound
            // value. It holds the provider read back from the row.
            final ProviderType _tmpProviderType_1;
            final String _tmp_5;
            if (_cursor.isNull(_cursorIndexOfProviderType)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getString(_cursorIndexOfProviderType);
            }
            final ProviderType _tmp_6 = __converters.toProviderType(_tmp_5);
            if (_tmp_6 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.ProviderType', but it was NULL.");
            } else {
              _tmpProviderType_1 = _tmp_6;
            }
            final ServerFamily _tmpServerFamily;
            final String _tmp_7;
            if (_cursor.isNull(_cursorIndexOfServerFamily)) {
              _tmp_7 = null;
            } else {
              _tmp_7 = _cursor.getString(_cursorIndexOfServerFamily);
            }
            final ServerFamily _tmp_8 = __converters.toServerFamily(_tmp_7);
            if (_tmp_8 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.ServerFamily', but it was NULL.");
            } else {
              _tmpServerFamily = _tmp_8;
            }
            final ReceiveTransportType _tmpReceiveTransport;
            final String _tmp_9;
            if (_cursor.isNull(_cursorIndexOfReceiveTransport)) {
              _tmp_9 = null;
            } else {
              _tmp_9 = _cursor.getString(_cursorIndexOfReceiveTransport);
            }
            final ReceiveTransportType _tmp_10 = __converters.toReceiveTransportType(_tmp_9);
            if (_tmp_10 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.ReceiveTransportType', but it was NULL.");
            } else {
              _tmpReceiveTransport = _tmp_10;
            }
            final SendTransportType _tmpSendTransport;
            final String _tmp_11;
            if (_cursor.isNull(_cursorIndexOfSendTransport)) {
              _tmp_11 = null;
            } else {
              _tmp_11 = _cursor.getString(_cursorIndexOfSendTransport);
            }
            final SendTransportType _tmp_12 = __converters.toSendTransportType(_tmp_11);
            if (_tmp_12 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.SendTransportType', but it was NULL.");
            } else {
              _tmpSendTransport = _tmp_12;
            }
            final TransportAuthScheme _tmpReceiveAuthScheme;
            final String _tmp_13;
            if (_cursor.isNull(_cursorIndexOfReceiveAuthScheme)) {
              _tmp_13 = null;
            } else {
              _tmp_13 = _cursor.getString(_cursorIndexOfReceiveAuthScheme);
            }
            final TransportAuthScheme _tmp_14 = __converters.toTransportAuthScheme(_tmp_13);
            if (_tmp_14 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.TransportAuthScheme', but it was NULL.");
            } else {
              _tmpReceiveAuthScheme = _tmp_14;
            }
            final TransportAuthScheme _tmpSendAuthScheme;
            final String _tmp_15;
            if (_cursor.isNull(_cursorIndexOfSendAuthScheme)) {
              _tmp_15 = null;
            } else {
              _tmp_15 = _cursor.getString(_cursorIndexOfSendAuthScheme);
            }
            final TransportAuthScheme _tmp_16 = __converters.toTransportAuthScheme(_tmp_15);
            if (_tmp_16 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.TransportAuthScheme', but it was NULL.");
            } else {
              _tmpSendAuthScheme = _tmp_16;
            }
            final String _tmpEwsEndpointUrl;
            if (_cursor.isNull(_cursorIndexOfEwsEndpointUrl)) {
              _tmpEwsEndpointUrl = null;
            } else {
              _tmpEwsEndpointUrl = _cursor.getString(_cursorIndexOfEwsEndpointUrl);
            }
            final String _tmpAutodiscoverEndpointUrl;
            if (_cursor.isNull(_cursorIndexOfAutodiscoverEndpointUrl)) {
              _tmpAutodiscoverEndpointUrl = null;
            } else {
              _tmpAutodiscoverEndpointUrl = _cursor.getString(_cursorIndexOfAutodiscoverEndpointUrl);
            }
            final ExchangeBootstrapMetadata _tmpExchangeMetadata;
            final String _tmp_17;
            if (_cursor.isNull(_cursorIndexOfExchangeMetadata)) {
              _tmp_17 = null;
            } else {
              _tmp_17 = _cursor.getString(_cursorIndexOfExchangeMetadata);
            }
            _tmpExchangeMetadata = __converters.toExchangeBootstrapMetadata(_tmp_17);
            final Instant _tmpLastSyncDate;
            final Long _tmp_18;
            if (_cursor.isNull(_cursorIndexOfLastSyncDate)) {
              _tmp_18 = null;
            } else {
              _tmp_18 = _cursor.getLong(_cursorIndexOfLastSyncDate);
            }
            _tmpLastSyncDate = __converters.toInstant(_tmp_18);
            final boolean _tmpIsActive;
            final int _tmp_19;
            _tmp_19 = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmp_19 != 0;
            final String _tmpSentFolderName;
            if (_cursor.isNull(_cursorIndexOfSentFolderName)) {
              _tmpSentFolderName = null;
            } else {
              _tmpSentFolderName = _cursor.getString(_cursorIndexOfSentFolderName);
            }
            final String _tmpLoginUsername;
            if (_cursor.isNull(_cursorIndexOfLoginUsername)) {
              _tmpLoginUsername = null;
            } else {
              _tmpLoginUsername = _cursor.getString(_cursorIndexOfLoginUsername);
            }
            final AccountSyncState _tmpSyncState;
            final String _tmp_20;
            if (_cursor.isNull(_cursorIndexOfSyncState)) {
              _tmp_20 = null;
            } else {
              _tmp_20 = _cursor.getString(_cursorIndexOfSyncState);
            }
            _tmpSyncState = __converters.toAccountSyncState(_tmp_20);
            final UUID _tmpAppUserId;
            final String _tmp_21;
            if (_cursor.isNull(_cursorIndexOfAppUserId)) {
              _tmp_21 = null;
            } else {
              _tmp_21 = _cursor.getString(_cursorIndexOfAppUserId);
            }
            _tmpAppUserId = __converters.toUUID(_tmp_21);
            // The provider passed to the entity is the one read from the row. Because the WHERE
            // clause required a match, it converts from the same stored text as the argument.
            _result = new AccountEntity(_tmpId,_tmpEmailAddress,_tmpDisplayName,_tmpAvatarData,_tmpImapHost,_tmpImapPort,_tmpSmtpHost,_tmpSmtpPort,_tmpSmtpPortFallback,_tmpSmtpPortOverride,_tmpCredentialKind,_tmpProviderType_1,_tmpServerFamily,_tmpReceiveTransport,_tmpSendTransport,_tmpReceiveAuthScheme,_tmpSendAuthScheme,_tmpEwsEndpointUrl,_tmpAutodiscoverEndpointUrl,_tmpExchangeMetadata,_tmpLastSyncDate,_tmpIsActive,_tmpSentFolderName,_tmpLoginUsername,_tmpSyncState,_tmpAppUserId);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // One-shot counterpart of observeActiveAccount. It returns the first row with isActive = 1 at
  // the moment of the call, or null, and does not follow later changes.
  @Override
  public Object getActiveAccount(final Continuation<? super AccountEntity> $completion) {
    final String _sql = "SELECT * FROM accounts WHERE isActive = 1 LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<AccountEntity>() {
      @Override
      @Nullable
      public AccountEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfEmailAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "emailAddress");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfAvatarData = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarData");
          final int _cursorIndexOfImapHost = CursorUtil.getColumnIndexOrThrow(_cursor, "imapHost");
          final int _cursorIndexOfImapPort = CursorUtil.getColumnIndexOrThrow(_cursor, "imapPort");
          final int _cursorIndexOfSmtpHost = CursorUtil.getColumnIndexOrThrow(_cursor, "smtpHost");
          final int _cursorIndexOfSmtpPort = CursorUtil.getColumnIndexOrThrow(_cursor, "smtpPort");
          final int _cursorIndexOfSmtpPortFallback = CursorUtil.getColumnIndexOrThrow(_cursor, "smtpPortFallback");
          final int _cursorIndexOfSmtpPortOverride = CursorUtil.getColumnIndexOrThrow(_cursor, "smtpPortOverride");
          final int _cursorIndexOfCredentialKind = CursorUtil.getColumnIndexOrThrow(_cursor, "credentialKind");
          final int _cursorIndexOfProviderType = CursorUtil.getColumnIndexOrThrow(_cursor, "providerType");
          final int _cursorIndexOfServerFamily = CursorUtil.getColumnIndexOrThrow(_cursor, "serverFamily");
          final int _cursorIndexOfReceiveTransport = CursorUtil.getColumnIndexOrThrow(_cursor, "receiveTransport");
          final int _cursorIndexOfSendTransport = CursorUtil.getColumnIndexOrThrow(_cursor, "sendTransport");
          final int _cursorIndexOfReceiveAuthScheme = CursorUtil.getColumnIndexOrThrow(_cursor, "receiveAuthScheme");
          final int _cursorIndexOfSendAuthScheme = CursorUtil.getColumnIndexOrThrow(_cursor, "sendAuthScheme");
          final int _cursorIndexOfEwsEndpointUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "ewsEndpointUrl");
          final int _cursorIndexOfAutodiscoverEndpointUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "autodiscoverEndpointUrl");
          final int _cursorIndexOfExchangeMetadata = CursorUtil.getColumnIndexOrThrow(_cursor, "exchangeMetadata");
          final int _cursorIndexOfLastSyncDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSyncDate");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfSentFolderName = CursorUtil.getColumnIndexOrThrow(_cursor, "sentFolderName");
          final int _cursorIndexOfLoginUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "loginUsername");
          final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "syncState");
          final int _cursorIndexOfAppUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "appUserId");
          final AccountEntity _result;
          // No row is active after clearActiveAccountSelection runs, so in that state this reaches
          // the null branch.
          if (_cursor.moveToFirst()) {
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfId);
            }
            final UUID _tmpId;
            final UUID _tmp_1 = __converters.toUUID(_tmp);
            if (_tmp_1 == null) {
              throw new IllegalStateException("Expected NON-NULL 'java.util.UUID', but it was NULL.");
            } else {
              _tmpId = _tmp_1;
            }
            final String _tmpEmailAddress;
            _tmpEmailAddress = _cursor.getString(_cursorIndexOfEmailAddress);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final byte[] _tmpAvatarData;
            if (_cursor.isNull(_cursorIndexOfAvatarData)) {
              _tmpAvatarData = null;
            } else {
              _tmpAvatarData = _cursor.getBlob(_cursorIndexOfAvatarData);
            }
            final String _tmpImapHost;
            _tmpImapHost = _cursor.getString(_cursorIndexOfImapHost);
            final int _tmpImapPort;
            _tmpImapPort = _cursor.getInt(_cursorIndexOfImapPort);
            final String _tmpSmtpHost;
            _tmpSmtpHost = _cursor.getString(_cursorIndexOfSmtpHost);
            final int _tmpSmtpPort;
            _tmpSmtpPort = _cursor.getInt(_cursorIndexOfSmtpPort);
            final Integer _tmpSmtpPortFallback;
            if (_cursor.isNull(_cursorIndexOfSmtpPortFallback)) {
              _tmpSmtpPortFallback = null;
            } else {
              _tmpSmtpPortFallback = _cursor.getInt(_cursorIndexOfSmtpPortFallback);
            }
            final Integer _tmpSmtpPortOverride;
            if (_cursor.isNull(_cursorIndexOfSmtpPortOverride)) {
              _tmpSmtpPortOverride = null;
            } else {
              _tmpSmtpPortOverride = _cursor.getInt(_cursorIndexOfSmtpPortOverride);
            }
            final CredentialKind _tmpCredentialKind;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCredentialKind)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfCredentialKind);
            }
            final CredentialKind _tmp_3 = __converters.toCredentialKind(_tmp_2);
            if (_tmp_3 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.CredentialKind', but it was NULL.");
            } else {
              _tmpCredentialKind = _tmp_3;
            }
            final ProviderType _tmpProviderType;
            final String _tmp_4;
            if (_cursor.isNull(_cursorIndexOfProviderType)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getString(_cursorIndexOfProviderType);
            }
            final ProviderType _tmp_5 = __converters.toProviderType(_tmp_4);
            if (_tmp_5 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.ProviderType', but it was NULL.");
            } else {
              _tmpProviderType = _tmp_5;
            }
            final ServerFamily _tmpServerFamily;
            final String _tmp_6;
            if (_cursor.isNull(_cursorIndexOfServerFamily)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getString(_cursorIndexOfServerFamily);
            }
            final ServerFamily _tmp_7 = __converters.toServerFamily(_tmp_6);
            if (_tmp_7 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.ServerFamily', but it was NULL.");
            } else {
              _tmpServerFamily = _tmp_7;
            }
            final ReceiveTransportType _tmpReceiveTransport;
            final String _tmp_8;
            if (_cursor.isNull(_cursorIndexOfReceiveTransport)) {
              _tmp_8 = null;
            } else {
              _tmp_8 = _cursor.getString(_cursorIndexOfReceiveTransport);
            }
            final ReceiveTransportType _tmp_9 = __converters.toReceiveTransportType(_tmp_8);
            if (_tmp_9 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.ReceiveTransportType', but it was NULL.");
            } else {
              _tmpReceiveTransport = _tmp_9;
            }
            final SendTransportType _tmpSendTransport;
            final String _tmp_10;
            if (_cursor.isNull(_cursorIndexOfSendTransport)) {
              _tmp_10 = null;
            } else {
              _tmp_10 = _cursor.getString(_cursorIndexOfSendTransport);
            }
            final SendTransportType _tmp_11 = __converters.toSendTransportType(_tmp_10);
            if (_tmp_11 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.SendTransportType', but it was NULL.");
            } else {
              _tmpSendTransport = _tmp_11;
            }
            final TransportAuthScheme _tmpReceiveAuthScheme;
            final String _tmp_12;
            if (_cursor.isNull(_cursorIndexOfReceiveAuthScheme)) {
              _tmp_12 = null;
            } else {
              _tmp_12 = _cursor.getString(_cursorIndexOfReceiveAuthScheme);
            }
            final TransportAuthScheme _tmp_13 = __converters.toTransportAuthScheme(_tmp_12);
            if (_tmp_13 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.TransportAuthScheme', but it was NULL.");
            } else {
              _tmpReceiveAuthScheme = _tmp_13;
            }
            final TransportAuthScheme _tmpSendAuthScheme;
            final String _tmp_14;
            if (_cursor.isNull(_cursorIndexOfSendAuthScheme)) {
              _tmp_14 = null;
            } else {
              _tmp_14 = _cursor.getString(_cursorIndexOfSendAuthScheme);
            }
            final TransportAuthScheme _tmp_15 = __converters.toTransportAuthScheme(_tmp_14);
            if (_tmp_15 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.TransportAuthScheme', but it was NULL.");
            } else {
              _tmpSendAuthScheme = _tmp_15;
            }
            final String _tmpEwsEndpointUrl;
            if (_cursor.isNull(_cursorIndexOfEwsEndpointUrl)) {
              _tmpEwsEndpointUrl = null;
            } else {
              _tmpEwsEndpointUrl = _cursor.getString(_cursorIndexOfEwsEndpointUrl);
            }
            final String _tmpAutodiscoverEndpointUrl;
            if (_cursor.isNull(_cursorIndexOfAutodiscoverEndpointUrl)) {
              _tmpAutodiscoverEndpointUrl = null;
            } else {
              _tmpAutodiscoverEndpointUrl = _cursor.getString(_cursorIndexOfAutodiscoverEndpointUrl);
            }
            final ExchangeBootstrapMetadata _tmpExchangeMetadata;
            final String _tmp_16;
            if (_cursor.isNull(_cursorIndexOfExchangeMetadata)) {
              _tmp_16 = null;
            } else {
              _tmp_16 = _cursor.getString(_cursorIndexOfExchangeMetadata);
            }
            _tmpExchangeMetadata = __converters.toExchangeBootstrapMetadata(_tmp_16);
            final Instant _tmpLastSyncDate;
            final Long _tmp_17;
            if (_cursor.isNull(_cursorIndexOfLastSyncDate)) {
              _tmp_17 = null;
            } else {
              _tmp_17 = _cursor.getLong(_cursorIndexOfLastSyncDate);
            }
            _tmpLastSyncDate = __converters.toInstant(_tmp_17);
            final boolean _tmpIsActive;
            final int _tmp_18;
            _tmp_18 = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmp_18 != 0;
            final String _tmpSentFolderName;
            if (_cursor.isNull(_cursorIndexOfSentFolderName)) {
              _tmpSentFolderName = null;
            } else {
              _tmpSentFolderName = _cursor.getString(_cursorIndexOfSentFolderName);
            }
            final String _tmpLoginUsername;
            if (_cursor.isNull(_cursorIndexOfLoginUsername)) {
              _tmpLoginUsername = null;
            } else {
              _tmpLoginUsername = _cursor.getString(_cursorIndexOfLoginUsername);
            }
            final AccountSyncState _tmpSyncState;
            final String _tmp_19;
            if (_cursor.isNull(_cursorIndexOfSyncState)) {
              _tmp_19 = null;
            } else {
              _tmp_19 = _cursor.getString(_cursorIndexOfSyncState);
            }
            _tmpSyncState = __converters.toAccountSyncState(_tmp_19);
            final UUID _tmpAppUserId;
            final String _tmp_20;
            if (_cursor.isNull(_cursorIndexOfAppUserId)) {
              _tmp_20 = null;
            } else {
              _tmp_20 = _cursor.getString(_cursorIndexOfAppUserId);
            }
            _tmpAppUserId = __converters.toUUID(_tmp_20);
            _result = new AccountEntity(_tmpId,_tmpEmailAddress,_tmpDisplayName,_tmpAvatarData,_tmpImapHost,_tmpImapPort,_tmpSmtpHost,_tmpSmtpPort,_tmpSmtpPortFallback,_tmpSmtpPortOverride,_tmpCredentialKind,_tmpProviderType,_tmpServerFamily,_tmpReceiveTransport,_tmpSendTransport,_tmpReceiveAuthScheme,_tmpSendAuthScheme,_tmpEwsEndpointUrl,_tmpAutodiscoverEndpointUrl,_tmpExchangeMetadata,_tmpLastSyncDate,_tmpIsActive,_tmpSentFolderName,_tmpLoginUsername,_tmpSyncState,_tmpAppUserId);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // The query is released right after this single read, unlike in the Flow methods,
          // because it will not run again.
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns every account ordered by email address ascending. An empty table yields an empty list,
  // not null. A single row that fails conversion throws and discards the whole list.
  @Override
  public Object getAccounts(final Continuation<? super List<AccountEntity>> $completion) {
    final String _sql = "SELECT * FROM accounts ORDER BY emailAddress ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<AccountEntity>>() {
      @Override
      @NonNull
      public List<AccountEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfEmailAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "emailAddress");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfAvatarData = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarData");
          final int _cursorIndexOfImapHost = CursorUtil.getColumnIndexOrThrow(_cursor, "imapHost");
          final int _cursorIndexOfImapPort = CursorUtil.getColumnIndexOrThrow(_cursor, "imapPort");
          final int _cursorIndexOfSmtpHost = CursorUtil.getColumnIndexOrThrow(_cursor, "smtpHost");
          final int _cursorIndexOfSmtpPort = CursorUtil.getColumnIndexOrThrow(_cursor, "smtpPort");
          final int _cursorIndexOfSmtpPortFallback = CursorUtil.getColumnIndexOrThrow(_cursor, "smtpPortFallback");
          final int _cursorIndexOfSmtpPortOverride = CursorUtil.getColumnIndexOrThrow(_cursor, "smtpPortOverride");
          final int _cursorIndexOfCredentialKind = CursorUtil.getColumnIndexOrThrow(_cursor, "credentialKind");
          final int _cursorIndexOfProviderType = CursorUtil.getColumnIndexOrThrow(_cursor, "providerType");
          final int _cursorIndexOfServerFamily = CursorUtil.getColumnIndexOrThrow(_cursor, "serverFamily");
          final int _cursorIndexOfReceiveTransport = CursorUtil.getColumnIndexOrThrow(_cursor, "receiveTransport");
          final int _cursorIndexOfSendTransport = CursorUtil.getColumnIndexOrThrow(_cursor, "sendTransport");
          final int _cursorIndexOfReceiveAuthScheme = CursorUtil.getColumnIndexOrThrow(_cursor, "receiveAuthScheme");
          final int _cursorIndexOfSendAuthScheme = CursorUtil.getColumnIndexOrThrow(_cursor, "sendAuthScheme");
          final int _cursorIndexOfEwsEndpointUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "ewsEndpointUrl");
          final int _cursorIndexOfAutodiscoverEndpointUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "autodiscoverEndpointUrl");
          final int _cursorIndexOfExchangeMetadata = CursorUtil.getColumnIndexOrThrow(_cursor, "exchangeMetadata");
          final int _cursorIndexOfLastSyncDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSyncDate");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfSentFolderName = CursorUtil.getColumnIndexOrThrow(_cursor, "sentFolderName");
          final int _cursorIndexOfLoginUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "loginUsername");
          final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "syncState");
          final int _cursorIndexOfAppUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "appUserId");
          // The list is presized to the cursor's row count, so adding rows does not resize the
          // backing array.
          final List<AccountEntity> _result = new ArrayList<AccountEntity>(_cursor.getCount());
          // The cursor starts before the first row, so moveToNext visits each row once and stops
          // after the last; with zero rows the loop body never runs.
          while (_cursor.moveToNext()) {
            final AccountEntity _item;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfId);
            }
            final UUID _tmpId;
            // Every row is checked for a non-null id. One bad row ends the loop with
            // IllegalStateException, and none of the rows collected so far are returned.
            final UUID _tmp_1 = __converters.toUUID(_tmp);
            if (_tmp_1 == null) {
              throw new IllegalStateException("Expected NON-NULL 'java.util.UUID', but it was NULL.");
            } else {
              _tmpId = _tmp_1;
            }
            final String _tmpEmailAddress;
            _tmpEmailAddress = _cursor.getString(_cursorIndexOfEmailAddress);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final byte[] _tmpAvatarData;
            if (_cursor.isNull(_cursorIndexOfAvatarData)) {
              _tmpAvatarData = null;
            } else {
              _tmpAvatarData = _cursor.getBlob(_cursorIndexOfAvatarData);
            }
            final String _tmpImapHost;
            _tmpImapHost = _cursor.getString(_cursorIndexOfImapHost);
            final int _tmpImapPort;
            _tmpImapPort = _cursor.getInt(_cursorIndexOfImapPort);
            final String _tmpSmtpHost;
            _tmpSmtpHost = _cursor.getString(_cursorIndexOfSmtpHost);
            final int _tmpSmtpPort;
            _tmpSmtpPort = _cursor.getInt(_cursorIndexOfSmtpPort);
            final Integer _tmpSmtpPortFallback;
            if (_cursor.isNull(_cursorIndexOfSmtpPortFallback)) {
              _tmpSmtpPortFallback = null;
            } else {
              _tmpSmtpPortFallback = _cursor.getInt(_cursorIndexOfSmtpPortFallback);
            }
            final Integer _tmpSmtpPortOverride;
            if (_cursor.isNull(_cursorIndexOfSmtpPortOverride)) {
              _tmpSmtpPortOverride = null;
            } else {
              _tmpSmtpPortOverride = _cursor.getInt(_cursorIndexOfSmtpPortOverride);
            }
            final CredentialKind _tmpCredentialKind;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCredentialKind)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfCredentialKind);
            }
            final CredentialKind _tmp_3 = __converters.toCredentialKind(_tmp_2);
            if (_tmp_3 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.CredentialKind', but it was NULL.");
            } else {
              _tmpCredentialKind = _tmp_3;
            }
            final ProviderType _tmpProviderType;
            final String _tmp_4;
            if (_cursor.isNull(_cursorIndexOfProviderType)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getString(_cursorIndexOfProviderType);
            }
            final ProviderType _tmp_5 = __converters.toProviderType(_tmp_4);
            if (_tmp_5 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.ProviderType', but it was NULL.");
            } else {
              _tmpProviderType = _tmp_5;
            }
            final ServerFamily _tmpServerFamily;
            final String _tmp_6;
            if (_cursor.isNull(_cursorIndexOfServerFamily)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getString(_cursorIndexOfServerFamily);
            }
            final ServerFamily _tmp_7 = __converters.toServerFamily(_tmp_6);
            if (_tmp_7 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.ServerFamily', but it was NULL.");
            } else {
              _tmpServerFamily = _tmp_7;
            }
            final ReceiveTransportType _tmpReceiveTransport;
            final String _tmp_8;
            if (_cursor.isNull(_cursorIndexOfReceiveTransport)) {
              _tmp_8 = null;
            } else {
              _tmp_8 = _cursor.getString(_cursorIndexOfReceiveTransport);
            }
            final ReceiveTransportType _tmp_9 = __converters.toReceiveTransportType(_tmp_8);
            if (_tmp_9 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.ReceiveTransportType', but it was NULL.");
            } else {
              _tmpReceiveTransport = _tmp_9;
            }
            final SendTransportType _tmpSendTransport;
            final String _tmp_10;
            if (_cursor.isNull(_cursorIndexOfSendTransport)) {
              _tmp_10 = null;
            } else {
              _tmp_10 = _cursor.getString(_cursorIndexOfSendTransport);
            }
            final SendTransportType _tmp_11 = __converters.toSendTransportType(_tmp_10);
            if (_tmp_11 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.SendTransportType', but it was NULL.");
            } else {
              _tmpSendTransport = _tmp_11;
            }
            final TransportAuthScheme _tmpReceiveAuthScheme;
            final String _tmp_12;
            if (_cursor.isNull(_cursorIndexOfReceiveAuthScheme)) {
              _tmp_12 = null;
            } else {
              _tmp_12 = _cursor.getString(_cursorIndexOfReceiveAuthScheme);
            }
            final TransportAuthScheme _tmp_13 = __converters.toTransportAuthScheme(_tmp_12);
            if (_tmp_13 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.TransportAuthScheme', but it was NULL.");
            } else {
              _tmpReceiveAuthScheme = _tmp_13;
            }
            final TransportAuthScheme _tmpSendAuthScheme;
            final String _tmp_14;
            if (_cursor.isNull(_cursorIndexOfSendAuthScheme)) {
              _tmp_14 = null;
            } else {
              _tmp_14 = _cursor.getString(_cursorIndexOfSendAuthScheme);
            }
            final TransportAuthScheme _tmp_15 = __converters.toTransportAuthScheme(_tmp_14);
            if (_tmp_15 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.TransportAuthScheme', but it was NULL.");
            } else {
              _tmpSendAuthScheme = _tmp_15;
            }
            final String _tmpEwsEndpointUrl;
            if (_cursor.isNull(_cursorIndexOfEwsEndpointUrl)) {
              _tmpEwsEndpointUrl = null;
            } else {
              _tmpEwsEndpointUrl = _cursor.getString(_cursorIndexOfEwsEndpointUrl);
            }
            final String _tmpAutodiscoverEndpointUrl;
            if (_cursor.isNull(_cursorIndexOfAutodiscoverEndpointUrl)) {
              _tmpAutodiscoverEndpointUrl = null;
            } else {
              _tmpAutodiscoverEndpointUrl = _cursor.getString(_cursorIndexOfAutodiscoverEndpointUrl);
            }
            final ExchangeBootstrapMetadata _tmpExchangeMetadata;
            final String _tmp_16;
            if (_cursor.isNull(_cursorIndexOfExchangeMetadata)) {
              _tmp_16 = null;
            } else {
              _tmp_16 = _cursor.getString(_cursorIndexOfExchangeMetadata);
            }
            _tmpExchangeMetadata = __converters.toExchangeBootstrapMetadata(_tmp_16);
            final Instant _tmpLastSyncDate;
            final Long _tmp_17;
            if (_cursor.isNull(_cursorIndexOfLastSyncDate)) {
              _tmp_17 = null;
            } else {
              _tmp_17 = _cursor.getLong(_cursorIndexOfLastSyncDate);
            }
            _tmpLastSyncDate = __converters.toInstant(_tmp_17);
            final boolean _tmpIsActive;
            final int _tmp_18;
            _tmp_18 = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmp_18 != 0;
            final String _tmpSentFolderName;
            if (_cursor.isNull(_cursorIndexOfSentFolderName)) {
              _tmpSentFolderName = null;
            } else {
              _tmpSentFolderName = _cursor.getString(_cursorIndexOfSentFolderName);
            }
            final String _tmpLoginUsername;
            if (_cursor.isNull(_cursorIndexOfLoginUsername)) {
              _tmpLoginUsername = null;
            } else {
              _tmpLoginUsername = _cursor.getString(_cursorIndexOfLoginUsername);
            }
            final AccountSyncState _tmpSyncState;
            final String _tmp_19;
            if (_cursor.isNull(_cursorIndexOfSyncState)) {
              _tmp_19 = null;
            } else {
              _tmp_19 = _cursor.getString(_cursorIndexOfSyncState);
            }
            _tmpSyncState = __converters.toAccountSyncState(_tmp_19);
            final UUID _tmpAppUserId;
            final String _tmp_20;
            if (_cursor.isNull(_cursorIndexOfAppUserId)) {
              _tmp_20 = null;
            } else {
              _tmp_20 = _cursor.getString(_cursorIndexOfAppUserId);
            }
            _tmpAppUserId = __converters.toUUID(_tmp_20);
            _item = new AccountEntity(_tmpId,_tmpEmailAddress,_tmpDisplayName,_tmpAvatarData,_tmpImapHost,_tmpImapPort,_tmpSmtpHost,_tmpSmtpPort,_tmpSmtpPortFallback,_tmpSmtpPortOverride,_tmpCredentialKind,_tmpProviderType,_tmpServerFamily,_tmpReceiveTransport,_tmpSendTransport,_tmpReceiveAuthScheme,_tmpSendAuthScheme,_tmpEwsEndpointUrl,_tmpAutodiscoverEndpointUrl,_tmpExchangeMetadata,_tmpLastSyncDate,_tmpIsActive,_tmpSentFolderName,_tmpLoginUsername,_tmpSyncState,_tmpAppUserId);
            // Rows are appended in cursor order, which the ORDER BY makes ascending by email
            // address.
            _result.add(_item);
          }
          return _result;
        } finally {
          // Cursor and query are both freed once the list is built, or when a conversion throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Flow form of getAccounts. It emits the full ordered list each time the accounts table changes,
  // and an empty list once the last account is deleted.
  @Override
  public Flow<List<AccountEntity>> observeAllAccounts() {
    final String _sql = "SELECT * FROM accounts ORDER BY emailAddress ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"accounts"}, new Callable<List<AccountEntity>>() {
      @Override
      @NonNull
      public List<AccountEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfEmailAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "emailAddress");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfAvatarData = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarData");
          final int _cursorIndexOfImapHost = CursorUtil.getColumnIndexOrThrow(_cursor, "imapHost");
          final int _cursorIndexOfImapPort = CursorUtil.getColumnIndexOrThrow(_cursor, "imapPort");
          final int _cursorIndexOfSmtpHost = CursorUtil.getColumnIndexOrThrow(_cursor, "smtpHost");
          final int _cursorIndexOfSmtpPort = CursorUtil.getColumnIndexOrThrow(_cursor, "smtpPort");
          final int _cursorIndexOfSmtpPortFallback = CursorUtil.getColumnIndexOrThrow(_cursor, "smtpPortFallback");
          final int _cursorIndexOfSmtpPortOverride = CursorUtil.getColumnIndexOrThrow(_cursor, "smtpPortOverride");
          final int _cursorIndexOfCredentialKind = CursorUtil.getColumnIndexOrThrow(_cursor, "credentialKind");
          final int _cursorIndexOfProviderType = CursorUtil.getColumnIndexOrThrow(_cursor, "providerType");
          final int _cursorIndexOfServerFamily = CursorUtil.getColumnIndexOrThrow(_cursor, "serverFamily");
          final int _cursorIndexOfReceiveTransport = CursorUtil.getColumnIndexOrThrow(_cursor, "receiveTransport");
          final int _cursorIndexOfSendTransport = CursorUtil.getColumnIndexOrThrow(_cursor, "sendTransport");
          final int _cursorIndexOfReceiveAuthScheme = CursorUtil.getColumnIndexOrThrow(_cursor, "receiveAuthScheme");
          final int _cursorIndexOfSendAuthScheme = CursorUtil.getColumnIndexOrThrow(_cursor, "sendAuthScheme");
          final int _cursorIndexOfEwsEndpointUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "ewsEndpointUrl");
          final int _cursorIndexOfAutodiscoverEndpointUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "autodiscoverEndpointUrl");
          final int _cursorIndexOfExchangeMetadata = CursorUtil.getColumnIndexOrThrow(_cursor, "exchangeMetadata");
          final int _cursorIndexOfLastSyncDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSyncDate");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfSentFolderName = CursorUtil.getColumnIndexOrThrow(_cursor, "sentFolderName");
          final int _cursorIndexOfLoginUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "loginUsername");
          final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "syncState");
          final int _cursorIndexOfAppUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "appUserId");
          // Each emission builds a new list sized from that run's cursor, so collectors receive a
          // separate list per change.
          final List<AccountEntity> _result = new ArrayList<AccountEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AccountEntity _item;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfId);
            }
            final UUID _tmpId;
            final UUID _tmp_1 = __converters.toUUID(_tmp);
            if (_tmp_1 == null) {
              throw new IllegalStateException("Expected NON-NULL 'java.util.UUID', but it was NULL.");
            } else {
              _tmpId = _tmp_1;
            }
            final String _tmpEmailAddress;
            _tmpEmailAddress = _cursor.getString(_cursorIndexOfEmailAddress);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final byte[] _tmpAvatarData;
            if (_cursor.isNull(_cursorIndexOfAvatarData)) {
              _tmpAvatarData = null;
            } else {
              _tmpAvatarData = _cursor.getBlob(_cursorIndexOfAvatarData);
            }
            final String _tmpImapHost;
            _tmpImapHost = _cursor.getString(_cursorIndexOfImapHost);
            final int _tmpImapPort;
            _tmpImapPort = _cursor.getInt(_cursorIndexOfImapPort);
            final String _tmpSmtpHost;
            _tmpSmtpHost = _cursor.getString(_cursorIndexOfSmtpHost);
            final int _tmpSmtpPort;
            _tmpSmtpPort = _cursor.getInt(_cursorIndexOfSmtpPort);
            final Integer _tmpSmtpPortFallback;
            if (_cursor.isNull(_cursorIndexOfSmtpPortFallback)) {
              _tmpSmtpPortFallback = null;
            } else {
              _tmpSmtpPortFallback = _cursor.getInt(_cursorIndexOfSmtpPortFallback);
            }
            final Integer _tmpSmtpPortOverride;
            if (_cursor.isNull(_cursorIndexOfSmtpPortOverride)) {
              _tmpSmtpPortOverride = null;
            } else {
              _tmpSmtpPortOverride = _cursor.getInt(_cursorIndexOfSmtpPortOverride);
            }
            final CredentialKind _tmpCredentialKind;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCredentialKind)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfCredentialKind);
            }
            final CredentialKind _tmp_3 = __converters.toCredentialKind(_tmp_2);
            if (_tmp_3 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.CredentialKind', but it was NULL.");
            } else {
              _tmpCredentialKind = _tmp_3;
            }
            final ProviderType _tmpProviderType;
            final String _tmp_4;
            if (_cursor.isNull(_cursorIndexOfProviderType)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getString(_cursorIndexOfProviderType);
            }
            final ProviderType _tmp_5 = __converters.toProviderType(_tmp_4);
            if (_tmp_5 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.ProviderType', but it was NULL.");
            } else {
              _tmpProviderType = _tmp_5;
            }
            final ServerFamily _tmpServerFamily;
            final String _tmp_6;
            if (_cursor.isNull(_cursorIndexOfServerFamily)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getString(_cursorIndexOfServerFamily);
            }
            final ServerFamily _tmp_7 = __converters.toServerFamily(_tmp_6);
            if (_tmp_7 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.ServerFamily', but it was NULL.");
            } else {
              _tmpServerFamily = _tmp_7;
            }
            final ReceiveTransportType _tmpReceiveTransport;
            final String _tmp_8;
            if (_cursor.isNull(_cursorIndexOfReceiveTransport)) {
              _tmp_8 = null;
            } else {
              _tmp_8 = _cursor.getString(_cursorIndexOfReceiveTransport);
            }
            final ReceiveTransportType _tmp_9 = __converters.toReceiveTransportType(_tmp_8);
            if (_tmp_9 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.ReceiveTransportType', but it was NULL.");
            } else {
              _tmpReceiveTransport = _tmp_9;
            }
            final SendTransportType _tmpSendTransport;
            final String _tmp_10;
            if (_cursor.isNull(_cursorIndexOfSendTransport)) {
              _tmp_10 = null;
            } else {
              _tmp_10 = _cursor.getString(_cursorIndexOfSendTransport);
            }
            final SendTransportType _tmp_11 = __converters.toSendTransportType(_tmp_10);
            if (_tmp_11 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.SendTransportType', but it was NULL.");
            } else {
              _tmpSendTransport = _tmp_11;
            }
            final TransportAuthScheme _tmpReceiveAuthScheme;
            final String _tmp_12;
            if (_cursor.isNull(_cursorIndexOfReceiveAuthScheme)) {
              _tmp_12 = null;
            } else {
              _tmp_12 = _cursor.getString(_cursorIndexOfReceiveAuthScheme);
            }
            final TransportAuthScheme _tmp_13 = __converters.toTransportAuthScheme(_tmp_12);
            if (_tmp_13 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.TransportAuthScheme', but it was NULL.");
            } else {
              _tmpReceiveAuthScheme = _tmp_13;
            }
            final TransportAuthScheme _tmpSendAuthScheme;
            final String _tmp_14;
            if (_cursor.isNull(_cursorIndexOfSendAuthScheme)) {
              _tmp_14 = null;
            } else {
              _tmp_14 = _cursor.getString(_cursorIndexOfSendAuthScheme);
            }
            final TransportAuthScheme _tmp_15 = __converters.toTransportAuthScheme(_tmp_14);
            if (_tmp_15 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.TransportAuthScheme', but it was NULL.");
            } else {
              _tmpSendAuthScheme = _tmp_15;
            }
            final String _tmpEwsEndpointUrl;
            if (_cursor.isNull(_cursorIndexOfEwsEndpointUrl)) {
              _tmpEwsEndpointUrl = null;
            } else {
              _tmpEwsEndpointUrl = _cursor.getString(_cursorIndexOfEwsEndpointUrl);
            }
            final String _tmpAutodiscoverEndpointUrl;
            if (_cursor.isNull(_cursorIndexOfAutodiscoverEndpointUrl)) {
              _tmpAutodiscoverEndpointUrl = null;
            } else {
              _tmpAutodiscoverEndpointUrl = _cursor.getString(_cursorIndexOfAutodiscoverEndpointUrl);
            }
            final ExchangeBootstrapMetadata _tmpExchangeMetadata;
            final String _tmp_16;
            if (_cursor.isNull(_cursorIndexOfExchangeMetadata)) {
              _tmp_16 = null;
            } else {
              _tmp_16 = _cursor.getString(_cursorIndexOfExchangeMetadata);
            }
            _tmpExchangeMetadata = __converters.toExchangeBootstrapMetadata(_tmp_16);
            final Instant _tmpLastSyncDate;
            final Long _tmp_17;
            if (_cursor.isNull(_cursorIndexOfLastSyncDate)) {
              _tmp_17 = null;
            } else {
              _tmp_17 = _cursor.getLong(_cursorIndexOfLastSyncDate);
            }
            _tmpLastSyncDate = __converters.toInstant(_tmp_17);
            final boolean _tmpIsActive;
            final int _tmp_18;
            _tmp_18 = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmp_18 != 0;
            final String _tmpSentFolderName;
            if (_cursor.isNull(_cursorIndexOfSentFolderName)) {
              _tmpSentFolderName = null;
            } else {
              _tmpSentFolderName = _cursor.getString(_cursorIndexOfSentFolderName);
            }
            final String _tmpLoginUsername;
            if (_cursor.isNull(_cursorIndexOfLoginUsername)) {
              _tmpLoginUsername = null;
            } else {
              _tmpLoginUsername = _cursor.getString(_cursorIndexOfLoginUsername);
            }
            final AccountSyncState _tmpSyncState;
            final String _tmp_19;
            if (_cursor.isNull(_cursorIndexOfSyncState)) {
              _tmp_19 = null;
            } else {
              _tmp_19 = _cursor.getString(_cursorIndexOfSyncState);
            }
            _tmpSyncState = __converters.toAccountSyncState(_tmp_19);
            final UUID _tmpAppUserId;
            final String _tmp_20;
            if (_cursor.isNull(_cursorIndexOfAppUserId)) {
              _tmp_20 = null;
            } else {
              _tmp_20 = _cursor.getString(_cursorIndexOfAppUserId);
            }
            _tmpAppUserId = __converters.toUUID(_tmp_20);
            _item = new AccountEntity(_tmpId,_tmpEmailAddress,_tmpDisplayName,_tmpAvatarData,_tmpImapHost,_tmpImapPort,_tmpSmtpHost,_tmpSmtpPort,_tmpSmtpPortFallback,_tmpSmtpPortOverride,_tmpCredentialKind,_tmpProviderType,_tmpServerFamily,_tmpReceiveTransport,_tmpSendTransport,_tmpReceiveAuthScheme,_tmpSendAuthScheme,_tmpEwsEndpointUrl,_tmpAutodiscoverEndpointUrl,_tmpExchangeMetadata,_tmpLastSyncDate,_tmpIsActive,_tmpSentFolderName,_tmpLoginUsername,_tmpSyncState,_tmpAppUserId);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed per emission. The zero-argument query stays live for the
          // next invalidation.
          _cursor.close();
        }
      }

      // As in the other Flows, the query is released only when the callable is collected, because
      // it is run again on each change.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Fetches the accounts whose ids are in the given list, building one IN clause with a
  // placeholder per id. Ids with no stored row are simply absent, and a repeated id produces one
  // row, not two. With no ORDER BY, the result order need not follow the order of accountIds.
  @Override
  public Object getAccountsByIds(final List<UUID> accountIds,
      final Continuation<? super List<AccountEntity>> $completion) {
    // The SQL is assembled per call because the number of placeholders depends on the list size
    // and cannot be fixed in a shared statement.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM accounts WHERE id IN (");
    final int _inputSize = accountIds.size();
    // One ? is appended per id. For example, three ids give IN (?,?,?) and an empty list gives IN
    // () with no placeholders.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // There are no fixed arguments before the list, so the argument count equals the number of
    // ids. Three ids acquire a query with three bind slots.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Ids are bound in list order at positions 1, 2, 3 and so on. Each is converted with fromUUID
    // so it compares against the stored key text, and a null result binds NULL, which matches no
    // row.
    for (UUID _item : accountIds) {
      final String _tmp = __converters.fromUUID(_item);
      if (_tmp == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindString(_argIndex, _tmp);
      }
      _argIndex++;
    }
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<AccountEntity>>() {
      @Override
      @NonNull
      public List<AccountEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfEmailAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "emailAddress");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
          final int _cursorIndexOfAvatarData = CursorUtil.getColumnIndexOrThrow(_cursor, "avatarData");
          final int _cursorIndexOfImapHost = CursorUtil.getColumnIndexOrThrow(_cursor, "imapHost");
          final int _cursorIndexOfImapPort = CursorUtil.getColumnIndexOrThrow(_cursor, "imapPort");
          final int _cursorIndexOfSmtpHost = CursorUtil.getColumnIndexOrThrow(_cursor, "smtpHost");
          final int _cursorIndexOfSmtpPort = CursorUtil.getColumnIndexOrThrow(_cursor, "smtpPort");
          final int _cursorIndexOfSmtpPortFallback = CursorUtil.getColumnIndexOrThrow(_cursor, "smtpPortFallback");
          final int _cursorIndexOfSmtpPortOverride = CursorUtil.getColumnIndexOrThrow(_cursor, "smtpPortOverride");
          final int _cursorIndexOfCredentialKind = CursorUtil.getColumnIndexOrThrow(_cursor, "credentialKind");
          final int _cursorIndexOfProviderType = CursorUtil.getColumnIndexOrThrow(_cursor, "providerType");
          final int _cursorIndexOfServerFamily = CursorUtil.getColumnIndexOrThrow(_cursor, "serverFamily");
          final int _cursorIndexOfReceiveTransport = CursorUtil.getColumnIndexOrThrow(_cursor, "receiveTransport");
          final int _cursorIndexOfSendTransport = CursorUtil.getColumnIndexOrThrow(_cursor, "sendTransport");
          final int _cursorIndexOfReceiveAuthScheme = CursorUtil.getColumnIndexOrThrow(_cursor, "receiveAuthScheme");
          final int _cursorIndexOfSendAuthScheme = CursorUtil.getColumnIndexOrThrow(_cursor, "sendAuthScheme");
          final int _cursorIndexOfEwsEndpointUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "ewsEndpointUrl");
          final int _cursorIndexOfAutodiscoverEndpointUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "autodiscoverEndpointUrl");
          final int _cursorIndexOfExchangeMetadata = CursorUtil.getColumnIndexOrThrow(_cursor, "exchangeMetadata");
          final int _cursorIndexOfLastSyncDate = CursorUtil.getColumnIndexOrThrow(_cursor, "lastSyncDate");
          final int _cursorIndexOfIsActive = CursorUtil.getColumnIndexOrThrow(_cursor, "isActive");
          final int _cursorIndexOfSentFolderName = CursorUtil.getColumnIndexOrThrow(_cursor, "sentFolderName");
          final int _cursorIndexOfLoginUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "loginUsername");
          final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "syncState");
          final int _cursorIndexOfAppUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "appUserId");
          // Rows come back in whatever order SQLite yields them. Callers that need them matched to
          // input positions must look them up by id.
          final List<AccountEntity> _result = new ArrayList<AccountEntity>(_cursor.getCount());
          // Each cursor row becomes one entity. The loop variable is named _item_1 because _item
          // is already used by the binding loop above.
          while (_cursor.moveToNext()) {
            final AccountEntity _item_1;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfId);
            }
            final UUID _tmpId;
            final UUID _tmp_2 = __converters.toUUID(_tmp_1);
            if (_tmp_2 == null) {
              throw new IllegalStateException("Expected NON-NULL 'java.util.UUID', but it was NULL.");
            } else {
              _tmpId = _tmp_2;
            }
            final String _tmpEmailAddress;
            _tmpEmailAddress = _cursor.getString(_cursorIndexOfEmailAddress);
            final String _tmpDisplayName;
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            final byte[] _tmpAvatarData;
            if (_cursor.isNull(_cursorIndexOfAvatarData)) {
              _tmpAvatarData = null;
            } else {
              _tmpAvatarData = _cursor.getBlob(_cursorIndexOfAvatarData);
            }
            final String _tmpImapHost;
            _tmpImapHost = _cursor.getString(_cursorIndexOfImapHost);
            final int _tmpImapPort;
            _tmpImapPort = _cursor.getInt(_cursorIndexOfImapPort);
            final String _tmpSmtpHost;
            _tmpSmtpHost = _cursor.getString(_cursorIndexOfSmtpHost);
            final int _tmpSmtpPort;
            _tmpSmtpPort = _cursor.getInt(_cursorIndexOfSmtpPort);
            final Integer _tmpSmtpPortFallback;
            if (_cursor.isNull(_cursorIndexOfSmtpPortFallback)) {
              _tmpSmtpPortFallback = null;
            } else {
              _tmpSmtpPortFallback = _cursor.getInt(_cursorIndexOfSmtpPortFallback);
            }
            final Integer _tmpSmtpPortOverride;
            if (_cursor.isNull(_cursorIndexOfSmtpPortOverride)) {
              _tmpSmtpPortOverride = null;
            } else {
              _tmpSmtpPortOverride = _cursor.getInt(_cursorIndexOfSmtpPortOverride);
            }
            final CredentialKind _tmpCredentialKind;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfCredentialKind)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfCredentialKind);
            }
            final CredentialKind _tmp_4 = __converters.toCredentialKind(_tmp_3);
            if (_tmp_4 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.CredentialKind', but it was NULL.");
            } else {
              _tmpCredentialKind = _tmp_4;
            }
            final ProviderType _tmpProviderType;
            final String _tmp_5;
            if (_cursor.isNull(_cursorIndexOfProviderType)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getString(_cursorIndexOfProviderType);
            }
            final ProviderType _tmp_6 = __converters.toProviderType(_tmp_5);
            if (_tmp_6 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.ProviderType', but it was NULL.");
            } else {
              _tmpProviderType = _tmp_6;
            }
            final ServerFamily _tmpServerFamily;
            final String _tmp_7;
            if (_cursor.isNull(_cursorIndexOfServerFamily)) {
              _tmp_7 = null;
            } else {
              _tmp_7 = _cursor.getString(_cursorIndexOfServerFamily);
            }
            final ServerFamily _tmp_8 = __converters.toServerFamily(_tmp_7);
            if (_tmp_8 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.ServerFamily', but it was NULL.");
            } else {
              _tmpServerFamily = _tmp_8;
            }
            final ReceiveTransportType _tmpReceiveTransport;
            final String _tmp_9;
            if (_cursor.isNull(_cursorIndexOfReceiveTransport)) {
              _tmp_9 = null;
            } else {
              _tmp_9 = _cursor.getString(_cursorIndexOfReceiveTransport);
            }
            final ReceiveTransportType _tmp_10 = __converters.toReceiveTransportType(_tmp_9);
            if (_tmp_10 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.ReceiveTransportType', but it was NULL.");
            } else {
              _tmpReceiveTransport = _tmp_10;
            }
            final SendTransportType _tmpSendTransport;
            final String _tmp_11;
            if (_cursor.isNull(_cursorIndexOfSendTransport)) {
              _tmp_11 = null;
            } else {
              _tmp_11 = _cursor.getString(_cursorIndexOfSendTransport);
            }
            final SendTransportType _tmp_12 = __converters.toSendTransportType(_tmp_11);
            if (_tmp_12 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.SendTransportType', but it was NULL.");
            } else {
              _tmpSendTransport = _tmp_12;
            }
            final TransportAuthScheme _tmpReceiveAuthScheme;
            final String _tmp_13;
            if (_cursor.isNull(_cursorIndexOfReceiveAuthScheme)) {
              _tmp_13 = null;
            } else {
              _tmp_13 = _cursor.getString(_cursorIndexOfReceiveAuthScheme);
            }
            final TransportAuthScheme _tmp_14 = __converters.toTransportAuthScheme(_tmp_13);
            if (_tmp_14 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.TransportAuthScheme', but it was NULL.");
            } else {
              _tmpReceiveAuthScheme = _tmp_14;
            }
            final TransportAuthScheme _tmpSendAuthScheme;
            final String _tmp_15;
            if (_cursor.isNull(_cursorIndexOfSendAuthScheme)) {
              _tmp_15 = null;
            } else {
              _tmp_15 = _cursor.getString(_cursorIndexOfSendAuthScheme);
            }
            final TransportAuthScheme _tmp_16 = __converters.toTransportAuthScheme(_tmp_15);
            if (_tmp_16 == null) {
              throw new IllegalStateException("Expected NON-NULL 'no_org.com.emailchat.models.TransportAuthScheme', but it was NULL.");
            } else {
              _tmpSendAuthScheme = _tmp_16;
            }
            final String _tmpEwsEndpointUrl;
            if (_cursor.isNull(_cursorIndexOfEwsEndpointUrl)) {
              _tmpEwsEndpointUrl = null;
            } else {
              _tmpEwsEndpointUrl = _cursor.getString(_cursorIndexOfEwsEndpointUrl);
            }
            final String _tmpAutodiscoverEndpointUrl;
            if (_cursor.isNull(_cursorIndexOfAutodiscoverEndpointUrl)) {
              _tmpAutodiscoverEndpointUrl = null;
            } else {
              _tmpAutodiscoverEndpointUrl = _cursor.getString(_cursorIndexOfAutodiscoverEndpointUrl);
            }
            final ExchangeBootstrapMetadata _tmpExchangeMetadata;
            final String _tmp_17;
            if (_cursor.isNull(_cursorIndexOfExchangeMetadata)) {
              _tmp_17 = null;
            } else {
              _tmp_17 = _cursor.getString(_cursorIndexOfExchangeMetadata);
            }
            _tmpExchangeMetadata = __converters.toExchangeBootstrapMetadata(_tmp_17);
            final Instant _tmpLastSyncDate;
            final Long _tmp_18;
            if (_cursor.isNull(_cursorIndexOfLastSyncDate)) {
              _tmp_18 = null;
            } else {
              _tmp_18 = _cursor.getLong(_cursorIndexOfLastSyncDate);
            }
            _tmpLastSyncDate = __converters.toInstant(_tmp_18);
            final boolean _tmpIsActive;
            final int _tmp_19;
            _tmp_19 = _cursor.getInt(_cursorIndexOfIsActive);
            _tmpIsActive = _tmp_19 != 0;
            final String _tmpSentFolderName;
            if (_cursor.isNull(_cursorIndexOfSentFolderName)) {
              _tmpSentFolderName = null;
            } else {
              _tmpSentFolderName = _cursor.getString(_cursorIndexOfSentFolderName);
            }
            final String _tmpLoginUsername;
            if (_cursor.isNull(_cursorIndexOfLoginUsername)) {
              _tmpLoginUsername = null;
            } else {
              _tmpLoginUsername = _cursor.getString(_cursorIndexOfLoginUsername);
            }
            final AccountSyncState _tmpSyncState;
            final String _tmp_20;
            if (_cursor.isNull(_cursorIndexOfSyncState)) {
              _tmp_20 = null;
            } else {
              _tmp_20 = _cursor.getString(_cursorIndexOfSyncState);
            }
            _tmpSyncState = __converters.toAccountSyncState(_tmp_20);
            final UUID _tmpAppUserId;
            final String _tmp_21;
            if (_cursor.isNull(_cursorIndexOfAppUserId)) {
              _tmp_21 = null;
            } else {
              _tmp_21 = _cursor.getString(_cursorIndexOfAppUserId);
            }
            _tmpAppUserId = __converters.toUUID(_tmp_21);
            // The entity is built from converted row values in column order, as in every other
            // read method, and then added to the result.
            _item_1 = new AccountEntity(_tmpId,_tmpEmailAddress,_tmpDisplayName,_tmpAvatarData,_tmpImapHost,_tmpImapPort,_tmpSmtpHost,_tmpSmtpPort,_tmpSmtpPortFallback,_tmpSmtpPortOverride,_tmpCredentialKind,_tmpProviderType,_tmpServerFamily,_tmpReceiveTransport,_tmpSendTransport,_tmpReceiveAuthScheme,_tmpSendAuthScheme,_tmpEwsEndpointUrl,_tmpAutodiscoverEndpointUrl,_tmpExchangeMetadata,_tmpLastSyncDate,_tmpIsActive,_tmpSentFolderName,_tmpLoginUsername,_tmpSyncState,_tmpAppUserId);
            _result.add(_item_1);
          }
          return _result;
        } finally {
          // The query is released after the read rather than before, because its bound id
          // arguments are needed until the cursor has been consumed.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns an empty list, so no converter instance has to be supplied from outside. The
  // Converters used throughout this class comes from the __converters field initializer.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
