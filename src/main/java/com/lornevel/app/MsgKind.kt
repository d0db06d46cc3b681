package com.lornevel.app

/** How a banner message is shown: plain, success (green) or error (red). */
enum class MsgKind { NONE, OK, ERR }
