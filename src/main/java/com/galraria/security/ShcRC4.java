package com.galraria.security;

/**
 * RC4 stream cipher.
 */
public class ShcRC4
{

    private byte[] m_state = new byte[256];
    private int m_i;
    private int m_j;

    private void swap (int i, int j)
    {
        byte t = m_state[i];
        m_state[i] = m_state[j];
        m_state[j] = t;
    }

    private byte next()
    {
        m_i = m_i + 1 & 255;
        swap(m_i, m_j = m_j + m_state[m_i] & 255);

        return m_state[m_state[m_i] + m_state[m_j] & 255];
    }

    /**
     * Reset the RC4 cyphotext stream from the key.
     */
    public void reset (byte[] a_key)
    {
        int keylen = a_key.length;
        int len = 256;

        for (int i = 0; i < len; i++)
            m_state[i] = (byte)i;

        int j = 0;
        for(int i = 0; i < len; i++)
        {
            j = (a_key[i % keylen] + m_state[i] +j) & 255;
            swap(i, j);
        }

        m_j = 0;
        m_i = 0;
    }

    /**
     * @see #block(byte[],int,int)
     */
    public byte[] block (byte[] a_data)
    {
        return block(a_data, 0, a_data.length);
    }

    /**
     * Encrypt/Decrypt a block of bytes.
     * @param a_data the data to encrypt/decrypt
     * @param a_off the offset within a_data to start
     * @param a_len the length of the block to encrypt/decrypt
     */
    public byte[] block (byte[] a_data, int a_off, int a_len)
    {
        byte[] output = new byte[a_len];
        for (int i = 0; i < a_len; i++)
            output[i] = (byte)(a_data[a_off + i]^next());

        return output;
    }

    /**
     * Create an RC4 using the provided key.
     */
    public ShcRC4 (byte[] a_key)
    {
        reset(a_key);
    }

}
