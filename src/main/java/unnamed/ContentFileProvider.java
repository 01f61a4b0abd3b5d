package unnamed;

import androidx.core.content.FileProvider;

/** androidx.core's FileProvider. */
public class ContentFileProvider extends FileProvider {
}
