// Stand-in for the Hyphenate chat SDK (a chat and sign-in service, not rebuilt here): a chat
// group (only used as a list element type by the app).
package com.hyphenate.chat;

public class EMGroup {
}
