package com.welvedor.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;

public class IniFile
{
	//
	//Ajoute une chaine dans une cle d'une section d'un fichier INI
	//
	public static String strFilename;
	public static String secName;
	public static String keyName;
	public static String addStr;
	public static String defStr;
	public static RandomAccessFile raf; //Fichier d'origine
	public static RandomAccessFile rtp; //Fichier cree temporairement
	public static File handleTempFile;
	
	/* Ajout/Modification INI */
	public static boolean writePrivateProfileString(String sectionName,String keyNameValue,String addValue,String fileName)
	{
		strFilename = fileName;
		secName = sectionName;
		keyName = keyNameValue;
		addStr = addValue;
		
		String temp ="";
		String str;		
		boolean flag = false;
		
		String strTempFilename = "pavi$$$$.tmp";
		
		try
		{
			//On efface le fichier temporaire s'il existe
			handleTempFile = new File(strTempFilename);
			if (handleTempFile.exists())
				handleTempFile.delete();
		
			//Ouverture du fichier origine en lecture
			raf = new RandomAccessFile(strFilename,"rw");
		
			//Ouverture du fichier temporaire
			rtp = new RandomAccessFile(strTempFilename,"rw");
			
			while((str= raf.readLine()) != null)
			{
				rtp.writeBytes(str + "\r\n");
				str = str.trim();
				
				//Si on tombe sur une nouvelle section, 
				//on teste s'il s'agit de celle qui nous interesse
				if (str.startsWith("[") && str.endsWith("]"))
				{
					if (str.substring(1,str.length() - 1).equalsIgnoreCase(secName))
					{
						//On parcourt le reste du fichier
						while ((str=raf.readLine()) != null)
						{
							str=str.trim();
							
							//Une ligne de section termine la section
							if (!str.startsWith("["))
							{	
								//On recherche le signe '='
								int eqIndex = str.indexOf('=');
								
								//s'il existe
								if (eqIndex != -1)
								{	
									//Recuperation de la chaine a gauche du signe égal
									temp = str.substring(0,eqIndex);
									
									//C'est la chaine de la cle que l'on cherche
									if (temp.equalsIgnoreCase(keyName))
									{	
										//Reecriture de la nouvelle cle
										rtp.writeBytes(temp + "=" + addStr + "\r\n");
										flag = true;
									}
									//On reecrit la ligne deja existante de la section	
									else rtp.writeBytes(str + "\r\n");
								}
								//Ligne sans cle (vide, commentaire) : on la recopie
								else rtp.writeBytes(str + "\r\n");
							}
							else break;
						}	
					
						//Le couple pair cle valeur n'a pas ete trouve, on l'ajoute en fin de section
						if (!flag)
						{	
							rtp.writeBytes( keyName + "=" + addStr + "\r\n");
							flag = true;
						}
						//On recopie la ligne de la section suivante
						if (str != null) rtp.writeBytes(str + "\r\n");
					}
				}
			}
			
			//La section n'existait pas on l'ajoute en fin de fichier
			if (!flag)
			{	
				rtp.writeBytes("[" + secName + "]" + "\r\n");
				rtp.writeBytes( keyName + "=" + addStr + "\r\n");
			}
			
			rtp.close();	
			raf.close();	
		} catch (IOException e)
		{
			//En cas d'erreur on ferme les fichiers et on garde l'ancien
			try
			{
				if (raf != null) raf.close();
				if (rtp != null) rtp.close();
			}
			catch (IOException ioe) {}
			return false;
		}
			
		//On supprime l'ancien fichier	
		File handleFilename = new File(strFilename);
		if (!handleFilename.delete()) System.out.println("It could not delete" + strFilename);	
		
		//Ici on remonte le fichier temporaire a la place de l'ancien
		flag = handleTempFile.renameTo(handleFilename);
			
		return flag;
	}

	//
	//Retourne la chaine correspondant a la cle d'une section
	//
	public static String getPrivateProfileString(String sectionName,String keyName,String defaultValue, String fileName)
	{
		try
		{
			FileReader    fr = new FileReader(fileName);
			BufferedReader br = new BufferedReader(fr);

			String line;
			String key = null;
			String keyValue = null;
			
			line=br.readLine();
			while (line != null)
			{
				line= line.trim();
				
				//Si on tombe sur une nouvelle section, 
				//on teste s'il s'agit de celle qui nous interesse
				if (line.startsWith("[") && line.endsWith("]"))
				{	
					String currentSection = line.substring(1,line.length() - 1);
					if (currentSection.equalsIgnoreCase(sectionName))
					{
						while ((line=br.readLine()) != null)
						{
							line=line.trim();
							
							//Si le nom de la section a change, on quitte
							if (line.startsWith("[")) break;
							else 
							{
								key = null;
								try
								{
									key = line.substring(0,line.indexOf("="));
								}
								catch (IndexOutOfBoundsException e) {}
								
								//C'est la chaine de la cle que l'on cherche
								if (key != null && key.equalsIgnoreCase(keyName))
								{	
									// We look for the char '='
									try
									{
										keyValue = line.substring(line.indexOf("=") + 1);  
									}
									catch (IndexOutOfBoundsException e) {}

									br.close();
									fr.close();
									return (keyValue != null && !keyValue.equals(""))? keyValue : defaultValue;
								}	
							}
						}
					}
					else line=br.readLine(); //Nouvelle section
				}
				else line=br.readLine();
			}

			br.close();
			fr.close();
			return defaultValue;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return defaultValue;
	}	
}
