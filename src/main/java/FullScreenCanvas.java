/*
 * Declares an empty abstract base canvas that inherits the Nokia full-screen canvas and adds no
 * members of its own.
 */
import com.nokia.mid.ui.FullCanvas;

abstract class FullScreenCanvas extends FullCanvas
{
}
