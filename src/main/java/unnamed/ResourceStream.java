/*
 * Pairs an in-memory byte stream and an index with its StreamLoader.
 */
package unnamed;

import java.io.ByteArrayInputStream;

class ResourceStream
{
    ByteArrayInputStream stream;
    int index;

    final StreamLoader source;

    ResourceStream(StreamLoader loader)
    {
        source = loader;
    }

}
