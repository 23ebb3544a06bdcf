package brameza.commerce.views;

/**
 * Checks the gesture lock, as CreateGestureActivity does with gesture_type 3 (the right pattern ends
 * with RESULT_OK; the caller then clears it) or 2 (modify: the right pattern, then a new one drawn
 * twice). Back ends with RESULT_CANCELED.
 */
public class GestureLoginActivity extends CreateGestureActivity {
}
