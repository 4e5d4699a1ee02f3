package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.vo.DownSamplesLinkDescriptor;
import br.com.galvidor.shelf.extra.model.vo.LinkDescriptor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

/**
 * Class that is utilized to handle and store sized image hrefs from the API response.
 */
public class DynamicSizedImageHref implements Serializable {

    private final static long serialVersionUID = 1L;

    /**
     * Key in the link's other data holding the image width.
     */
    public static String WIDTH = "width";

    /**
     * Key in the link's other data holding the image height.
     */
    public static String HEIGHT = "height";

    /**
     * A width or height of -1 means the size is unknown.
     */
    private String _defaultHref = null;
    private int _width = -1;
    private int _height = -1;
    /**
     * A TreeMap iterates keys in ascending order, so getHrefForSize returns the smallest down
     * sample that fits.
     */
    private Map<Integer, String> _downSampledList = new TreeMap<Integer,String>();
    /**
     * This cache is filled lazily. It is not written by writeObject, so it stays null after
     * deserialization until it is recomputed.
     */
    private Float _ratio = null;

    /**
     * Takes the LinkDescriptor returned by the API and creates the object to store the
     * image sizes and hrefs for each.
     * @param descriptor descriptor containing the default href, as well as any
     * sampled down images hrefs.
     */
    public DynamicSizedImageHref(final LinkDescriptor descriptor) {
        _defaultHref = descriptor.href;

        // Sizes are read only when both keys are present. The values are stored as strings, and a
        // non-numeric value makes parseInt throw NumberFormatException.
        if (descriptor.otherData != null && descriptor.otherData.containsKey(WIDTH) && descriptor.otherData.containsKey(HEIGHT)) {
            _width = Integer.parseInt((String) descriptor.otherData.get(WIDTH));
            _height = Integer.parseInt((String) descriptor.otherData.get(HEIGHT));
        }

        final DownSamplesLinkDescriptor downSamplesDescriptor = descriptor.downSamplesDescriptor;

        if (downSamplesDescriptor != null && !downSamplesDescriptor.downSamples.isEmpty()) {
            final Set<Entry<Integer, String>> sampleSizes = downSamplesDescriptor.downSamples.entrySet();
            for (final Entry<Integer, String> entry : sampleSizes) {
                _downSampledList.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Custom serialization.
     * @param oos
     * @throws IOException
     */
    private void writeObject(final ObjectOutputStream oos) throws IOException {
        // Fields are written in a fixed order: long, href, width, height, map. readObject must
        // read them back in exactly that order.
        oos.writeLong(serialVersionUID);
        oos.writeObject(_defaultHref);
        oos.writeInt(_width);
        oos.writeInt(_height);
        oos.writeObject(_downSampledList);
    }

    /**
     * Custom deserialization.
     * @param ois
     * @throws IOException, ClassNotFoundException
     */
    private void readObject(final ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // The marker is consumed only to keep the stream aligned.
        ois.readLong(); // Version marker, not used
        _defaultHref = (String) ois.readObject();
        _width = ois.readInt();
        _height = ois.readInt();
        // The map written by writeObject is this class's TreeMap.
        _downSampledList = (TreeMap)ois.readObject();
    }

    /**
     * Method to get the default href.
     * @return default href
     */
    public String getDefaultHref() {
        return _defaultHref;
    }

    /***
     * Method to retrieve the href for a specific size.
     * @param requestedWidth requested width
     * @param requestedHeight requested height
     * @param ratio factor applied to the requested size before looking for a match.
     * @return href recommended for an image with the dimensions provided.
     */
    public String getHrefForSize(final int requestedWidth, final int requestedHeight, final float ratio) {
        // For example, a 400x300 request with ratio 1.5 looks for a match of at least 600x450.
        final int optimizedWidth = Math.round(requestedWidth * ratio);
        final int optimizedHeight = Math.round(requestedHeight * ratio);

        DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION,
        "Requesting URL value to get image with width: %d height: %d optimizedPercent: %.2f",
        requestedWidth, requestedHeight, ratio);

        DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION,
        "Looking for image with optimizedWidth: %d optimizedHeight %d",
        optimizedWidth, optimizedHeight);

        for (final Entry<Integer, String> downSample : _downSampledList.entrySet()) {
            int width = 0;
            int height = 0;

            // The down sample key is the size of one dimension; the other is derived from the image ratio.
            if (isImageLandscape()) {
                width = downSample.getKey();
                // For example, for a 1600x1200 image the ratio is 1.333, so key 800 gives 800x600.
                // Square images and images of unknown size take the else branch.
                height = (int)(downSample.getKey() / getImageRatio());
            } else {
                width = (int)(downSample.getKey() * getImageRatio());
                height = downSample.getKey();
            }

            // Use the first down sample that covers both optimized dimensions
            if (width >= optimizedWidth && height >= optimizedHeight) {
                DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "Found image size that fits our criteria: %dx%d", width, height);
                return downSample.getValue();
            }

            DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "Rejecting image size: %dx%d", width, height);
        }

        DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "Could not find an optimal image so just going with the default.");

        // This is also reached when there are no down samples.
        return _defaultHref;
    }

    /***
     * Method used to retrieve the list of hrefs for all sizes.
     * @return a list of all hrefs for all sizes, for example,  if on default plus 3 downsampled
     * it will return a list of 4.
     */
    public List<String> getHrefsForAllSizes() {
        // The default href comes first, followed by the down samples in ascending key order.
        final List<String> hrefsList = new ArrayList<String>(_downSampledList.size() + 1);

        hrefsList.add(_defaultHref);
        hrefsList.addAll(_downSampledList.values());

        return hrefsList;
    }

    /***
     * Method to return information about the object structure.
     * @return structure information for the object.
     */
    @Override
    public String toString() {
        String returnString = "Size : " + _width + "x" + _height + "\nDefault : " + _defaultHref;
        final Set<Entry<Integer, String>> sampleSizes = _downSampledList.entrySet();

        for (final Entry<Integer, String> downSample : sampleSizes) {
            returnString = returnString.concat("\n" + downSample.getKey() + " : " + downSample.getValue());
        }

        return returnString;
    }

    /***
     * Width to height ratio, 1 if the size is unknown.
     * @return ratio of the image
     */
    private float getImageRatio() {
        // Without two positive dimensions the ratio stays 1, and a down sample key is then used
        // for both dimensions.
        if (_ratio == null) {
            _ratio = 1f;

            if (_width > 0 && _height > 0) {
                _ratio = (float)_width / (float)_height;
            }
        }

        return _ratio;
    }

    /***
     * Square images are not considered landscape
     * @return is the image landscape
     */
    private boolean isImageLandscape() {
        return _width > _height;
    }


}
