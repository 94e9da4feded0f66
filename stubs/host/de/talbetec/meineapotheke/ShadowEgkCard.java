/*
 * STAND-IN for the health card (eGK) in front of the NFC reader: Robolectric's IsoDep shadow, whose
 * answers the run or test hands in. IsoDep.get(tag) gives the card presented with that tag, so
 * code that finds the card by its tag talks to it. The commands it was sent are kept. A null
 * answer stands for the card taken away (IOException).
 */
package de.talbetec.meineapotheke;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(IsoDep.class)
public class ShadowEgkCard extends ShadowIsoDep {
    private static final Map<Tag, IsoDep> cards = new ConcurrentHashMap<>();
    private final List<byte[]> commands = new ArrayList<>();

    /** Presents a card that gives these answers in turn; returns the tag the reader sees. */
    public static Tag present(byte[]... answers) {
        IsoDep card = ShadowIsoDep.newInstance();
        ((ShadowIsoDep) Shadow.extract(card)).setTransceiveResponseQueue(new LinkedList<>(Arrays.asList(answers)));
        Tag tag = ShadowNfcAdapter.createMockTag();
        cards.put(tag, card);
        return tag;
    }

    /** The commands the card presented with this tag was sent, in order. */
    public static List<byte[]> commands(Tag tag) {
        return ((ShadowEgkCard) Shadow.extract(cards.get(tag))).commands;
    }

    @Implementation
    protected static IsoDep get(Tag tag) {
        IsoDep card = cards.get(tag);
        return card != null ? card : Shadow.directlyOn(IsoDep.class, "get", ClassParameter.from(Tag.class, tag));
    }

    @Override
    @Implementation
    protected byte[] transceive(byte[] command) throws IOException {
        commands.add(command);
        return super.transceive(command);
    }
}
