package picker;

/**
 * What a file picker lists and returns: any file, a folder, a font, an image, a settings file
 * or a certificate. The picker sets its extension filter and layout from it.
 */
public enum PickerType
{
    ffAll,
    ffFolder,
    ffFont,
    ffImage,
    ffConfig,
    ffCertFile;
}
