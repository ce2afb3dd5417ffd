package com.qualerex.screencapture;

/**
 * A captured screen frame; the native side owns its content.
 */
class ScreenFrame {
}
