/*
 * Declares the Room database over the app's entity tables and hands out one shared instance. Each
 * abstract accessor returns the generated DAO for one table group. Callers reach the database only
 * through getInstance, which builds it on first use.
 */
package no_org.com.emailchat.services

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

import no_org.com.emailchat.models.*

@Database(
    entities = [
        AppUserEntity::class,
        AccountEntity::class,
        OutboxItemEntity::class,
        ChannelEntity::class,
        ContactEntity::class,
        AccountContactEntity::class,
        ConversationEntity::class,
        ConversationOptOutEntity::class,
        ParticipantEntity::class,
        MessageEntity::class,
        AttachmentEntity::class,
        DeletedMessageTombstoneEntity::class,
        InviteLinkEntity::class,
        NotificationDeliveryEntity::class,
    ],
    version = 23,
    exportSchema = false,
)
/**
 * Converters is applied to every entity and DAO of this database, for field types that need
 * conversion to be stored.
 */
@TypeConverters(Converters::class)
abstract class EmailChatDatabase : RoomDatabase() {
    abstract fun appUserDao(): AppUserDao
    abstract fun accountDao(): AccountDao
    abstract fun outboxDao(): OutboxDao
    abstract fun channelDao(): ChannelDao
    abstract fun contactDao(): ContactDao
    abstract fun accountContactDao(): AccountContactDao
    abstract fun conversationDao(): ConversationDao
    abstract fun conversationOptOutDao(): ConversationOptOutDao
    abstract fun participantDao(): ParticipantDao
    abstract fun messageDao(): MessageDao
    abstract fun attachmentDao(): AttachmentDao
    abstract fun deletedMessageTombstoneDao(): DeletedMessageTombstoneDao
    abstract fun inviteLinkDao(): InviteLinkDao

    companion object {
        @Volatile
        private var instance: EmailChatDatabase? = null

        /**
         * Double-checked locking: the unlocked read is the fast path, and the second check inside
         * synchronized stops two threads that both saw null from building two databases.
         */
        fun getInstance(context: Context): EmailChatDatabase =
            instance ?: synchronized(this) {
                // applicationContext keeps the singleton from holding a shorter-lived context;
                // fallbackToDestructiveMigration means a version change without a migration drops
                // and recreates the tables, losing stored data.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    EmailChatDatabase::class.java,
                    "emailchat.db",
                ).fallbackToDestructiveMigration().build().also { instance = it }
            }
    }
}
