package com.bradero.analytics.implementation.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class FileUtils
{
  /**
   * @return the file with the given name in the app's private files folder.
   */
  public static File internalStorageFile( final Context context, final String name )
  {
    return new File( context.getFilesDir(), name );
  }

  /**
   * Reads the UTF-8 text file as lines, without their line endings.
   */
  public static List<String> readFile( final File file ) throws IOException
  {
    return Files.readAllLines( file.toPath(), StandardCharsets.UTF_8 );
  }

  /**
   * Replaces the file with the lines, each ended with '\n'.
   */
  public static void writeFile( final File file, final List<String> lines, final String charset ) throws IOException
  {
    StringBuilder text = new StringBuilder();
    for ( final String line : lines )
    {
      text.append( line ).append( '\n' );
    }
    Files.write( file.toPath(), text.toString().getBytes( Charset.forName( charset ) ) );
  }
}
