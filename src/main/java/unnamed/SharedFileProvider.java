package unnamed;

/** androidx.core's FileProvider, under the name the diagnostics provider uses. */
public class SharedFileProvider extends ContentFileProvider {
}
