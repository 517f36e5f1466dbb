// Stand-in for the Hyphenate chat SDK (a chat and sign-in service, not rebuilt here): common
// type of the message bodies.
package com.hyphenate.chat;

public abstract class EMMessageBody {
}
